/*
 * Implicit syntax that lets a column string start a query, as in "age" gt 3, or name a sort
 * direction, as in "age".desc.
 */
package com.emc.brsue.raven.dbstore

object QueryDSL {

  implicit class StartQuery(left: String) extends IncompleteQuery {
    /**
     * Lazy, so a query is started from DB.query only once a comparison is called.
     */
    lazy val start = DB.query.start(left)

    override def is(right: Any) = start.is(right)

    override def isNot(right: Any) = start.isNot(right)

    override def lt(right: Any) = start.lt(right)

    override def le(right: Any) = start.le(right)

    override def gt(right: Any) = start.gt(right)

    override def ge(right: Any) = start.ge(right)

    override def matchRe(right: String) = start.matchRe(right)

    override def like(right: String) = start.like(right)

    override def in(right: Seq[Any]) = start.in(right)
  }

  def not(query: CompleteQuery): CompleteQuery = query.not

  implicit class SortByString(s: String) {
    def asc = Ascending(s)

    def desc = Descending(s)
  }

}
