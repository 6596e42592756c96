/*
 * Type-level query builder: an EmptyQuery starts a condition on a column, giving an
 * IncompleteQuery that one comparison turns into a CompleteQuery. Complete queries can be combined
 * with and/or or negated. Sorting, skip or limit then yield a FinalQuery, which allows only
 * further paging, so no condition can follow paging.
 */
package com.emc.brsue.raven.dbstore

sealed trait SortColumn {
  def s: String

  /**
   * Picks asc or desc by the case's direction; both are by-name, so only the chosen branch is
   * evaluated.
   */
  def fold[A](asc: => A, desc: => A): A = this match {
    case Ascending(x) => asc
    case Descending(x) => desc
  }
}
case class Ascending(s: String) extends SortColumn
case class Descending(s: String) extends SortColumn

trait QueryPaging {
  def sortBy(columns: SortColumn*): FinalQuery

  def sortBy(column: String): FinalQuery = {
    sortBy(Ascending(column))
  }

  def skip(count: Int): FinalQuery

  def limit(count: Int): FinalQuery
}

trait CompleteQuery extends QueryPaging with QueryCombinations with FinalQuery {
  def not: CompleteQuery
}

trait EmptyQuery {
  def start(left: String): IncompleteQuery

  def empty: CompleteQuery
}

trait FinalQuery extends Query with QueryPaging

trait IncompleteQuery {
  def is(right: Any): CompleteQuery
  def isNot(right: Any): CompleteQuery
  def gt(right: Any): CompleteQuery
  def ge(right: Any): CompleteQuery
  def lt(right: Any): CompleteQuery
  def le(right: Any): CompleteQuery
  def matchRe(right: String): CompleteQuery
  def like(right: String): CompleteQuery
  def in(right: Seq[Any]): CompleteQuery
}

trait Query

trait QueryCombinations {
  def and(newLeft: String): IncompleteQuery

  def and(other: CompleteQuery): CompleteQuery

  def or(other: CompleteQuery): CompleteQuery

}
