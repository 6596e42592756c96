/*
 * Turns a SubsetSpec's filters, sort and paging into one database query. The filter clauses are
 * built first and joined with and. Sort is applied next, then skip and limit. The and method
 * follows the same order but adds a caller's condition before sorting and paging.
 */
package com.emc.brsue.raven.rest

import java.util.regex.Pattern

import com.emc.brsue.raven.dbstore.QueryDSL._
import com.emc.brsue.raven.dbstore.{CompleteQuery, DB, FinalQuery}

/**
 * Stores subset specification and represents it as database query
 *
 * @param orig original specification
 * @tparam A business model class
 */
case class DbQuerySubset[A](orig: SubsetSpec[A]) {

  /** full query */
  lazy val query: FinalQuery = withPaging(withSort(filterQuery))

  /** all filters applied */
  lazy val filterQuery = orig.filter.collect {
    case Filter(name, _, op, v) if FilterOp.eq == op => StartQuery(name) is v
    case Filter(name, _, op, v) if FilterOp.ne == op => StartQuery(name) isNot v
    case Filter(name, _, op, v) if FilterOp.lt == op => StartQuery(name) lt v
    case Filter(name, _, op, v) if FilterOp.le == op => StartQuery(name) le v
    case Filter(name, _, op, v) if FilterOp.gt == op => StartQuery(name) gt v
    case Filter(name, _, op, v) if FilterOp.ge == op => StartQuery(name) ge v
    // The value is quoted so regex characters match literally, and .* at both ends with the (?iu)
    // flags gives a case-insensitive Unicode substring match.
    case Filter(name, _, op, v) if FilterOp.like == op => StartQuery(name) matchRe s"(?iu)^.*${Pattern.quote(v)}.*$$"
    // inside uses strict bounds and between uses inclusive ones; when splitAs yields None, the
    // filter falls out of collect and is dropped.
    case f@Filter(name, _, op, _) if FilterOp.inside == op && f.splitAs[String].nonEmpty =>
      val (l, r) = f.splitAs[String].get
      StartQuery(name) gt l and name lt r
    case f@Filter(name, _, op, _) if FilterOp.between == op && f.splitAs[String].nonEmpty =>
      val (l, r) = f.splitAs[String].get
      StartQuery(name) ge l and name le r
  }.fold(DB.query.empty)(_ and _)

  /**
   * combine current subset query with custom one
   *
   * @param other other query to combine
   * @return combined query
   */
  def and(other: CompleteQuery): FinalQuery = withPaging(withSort(filterQuery and other))

  /**
   * A third Sort field of true sorts ascending; a missing sort leaves q unchanged.
   */
  def withSort(q: FinalQuery): FinalQuery = orig.sort match {
    case Some(Sort(name, _, true)) => q.sortBy(name)
    case Some(Sort(name, _, false)) => q.sortBy(SortByString(name).desc)
    case _ => q
  }

  def withPaging(q: FinalQuery): FinalQuery =
    // A limit of zero or below is passed as -1, so 0 becomes -1 while 20 stays 20.
    q.skip(orig.start).limit(if (orig.limit > 0) orig.limit else -1)
}
