/*
 * Builds parameterized OrientDB SQL conditions through a fluent chain. EmptyOrientQuery starts a
 * condition from a left-hand field, IncompleteOrientQuery adds an operator with a "?" placeholder
 * and the boxed value, and OrientQuery joins complete conditions with AND or OR. Sorting, skip or
 * limit turns a condition into FinalOrientQuery, which appends ORDER BY, SKIP and LIMIT.
 * Placeholders and params always grow together in text order, so positional binding stays aligned.
 */
package com.emc.brsue.raven.dbstore.orientdb

import java.util.Date

import com.emc.brsue.raven.dbstore._
import com.emc.brsue.raven.json.JsonFormats
import org.joda.time.{DateTime, Duration, Instant}

//TODO: what characters do we need to escape???

object OrientQuery {
  /**
   * Only the Orient query types are accepted; any other Query throws IllegalArgumentException
   * naming its class.
   */
  def apply(q: Query): (String, Seq[AnyRef]) = {
    q match {
      case oq: OrientQuery => (oq.where, oq.params)
      case oq: FinalOrientQuery => (oq.where, oq.params)
      case _ => throw new IllegalArgumentException(q.getClass.getName)
    }
  }

  /**
   * Primitives arrive as Any and are boxed to JVM wrappers. Dates become text in the shared JSON
   * date format, while Duration and Instant become millisecond Longs, so a 2-second Duration binds
   * as 2000.
   */
  def box(x: Any): AnyRef = x match {
    case b: Boolean => b.asInstanceOf[AnyRef]
    case b: Byte => b.asInstanceOf[AnyRef]
    case c: Char => c.asInstanceOf[AnyRef]
    case s: Short => s.asInstanceOf[AnyRef]
    case i: Int => i.asInstanceOf[AnyRef]
    case l: Long => l.asInstanceOf[AnyRef]
    case f: Float => f.asInstanceOf[AnyRef]
    case d: Double => d.asInstanceOf[AnyRef]
    case d: Date => JsonFormats.jsonFormats.dateFormat.format(d)
    case d: DateTime => JsonFormats.jsonFormats.dateFormat.format(d.toDate)
    case d: Duration => box(d.getMillis)
    case d: Instant => box(d.getMillis)
    case ref: AnyRef => ref
  }
}

object EmptyOrientQuery extends EmptyQuery {

  override def start(left: String): IncompleteOrientQuery = IncompleteOrientQuery(left)

  override def empty: NilOrientQuery.type = NilOrientQuery
}

case class OrientQuery(sql: String, params: Seq[AnyRef] = Nil) extends CompleteQuery with QueryPaging {
  /**
   * Empty sql, as in NilOrientQuery, gives no WHERE at all, so an unfiltered query still forms
   * valid text.
   */
  def where: String = if (sql.nonEmpty) s" WHERE $sql" else ""

  override def not: Nothing = throw new UnsupportedOperationException("not")

  override def and(newLeft: String): IncompleteOrientQuery = IncompleteOrientQuery(s"( $sql ) AND $newLeft", params)

  override def and(other: CompleteQuery): CompleteQuery = other match {
    // NilOrientQuery acts as the identity for combining, so this query is returned unchanged.
    case NilOrientQuery => this
    // Each side is parenthesized so operator precedence can't cross operands, and params are
    // joined left then right to match placeholder order.
    case oq: OrientQuery => OrientQuery(s"( $sql ) AND ( ${oq.sql} )", params ++ oq.params)
    case _ => throw new IllegalArgumentException(other.getClass.getName)
  }

  override def or(other: CompleteQuery): CompleteQuery = other match {
    case NilOrientQuery => this
    case oq: OrientQuery => OrientQuery(s"( $sql ) OR ( ${oq.sql} )", params ++ oq.params)
    case _ => throw new IllegalArgumentException(other.getClass.getName)
  }

  override def sortBy(columns: SortColumn*): FinalOrientQuery = FinalOrientQuery(sql, params, sortCols = columns)

  override def skip(count: Int): FinalQuery = FinalOrientQuery(sql, params, skip = Some(count))

  override def limit(count: Int): FinalQuery = FinalOrientQuery(sql, params, limit = Some(count))
}

case class FinalOrientQuery(_sql: String, params: Seq[AnyRef] = Nil, sortCols: Seq[SortColumn] = Nil, skip: Option[Int] = None, limit: Option[Int] = None) extends FinalQuery {
  /**
   * sql and where differ only in the leading WHERE, and the clause order is fixed as ORDER BY,
   * SKIP, LIMIT.
   */
  def sql = s"${_sql}$sortSql$skipSql$limitSql"
  def where = s"$whereSql$sortSql$skipSql$limitSql"

  /**
   * Repeated sortBy calls append columns, so earlier keys stay primary, while skip and limit
   * replace earlier values.
   */
  override def sortBy(columns: SortColumn*): FinalQuery = copy(sortCols = sortCols ++ columns)

  override def skip(count: Int): FinalQuery = copy(skip = Some(count))

  override def limit(count: Int): FinalQuery = copy(limit = Some(count))

  private def whereSql = if (_sql.nonEmpty) s" WHERE ${_sql}" else ""

  private def sortSql = {
    if (sortCols.isEmpty) ""
    else {
      sortCols.map{ c =>
        // Columns a ascending and b descending render " ORDER BY a asc, b desc".
        c.fold(s"${c.s} asc", s"${c.s} desc")
      }.mkString(" ORDER BY ", ", ", "")
    }
  }

  // a skip without an explicit limit gets a default page size of 100
  private def skipSql = {
    // skip 20 alone renders " SKIP 20 LIMIT 100", while skip 20 with limit 10 renders " SKIP 20",
    // followed by " LIMIT 10" from limitSql.
    skip.map(n => s" SKIP $n${if(limit.isEmpty) " LIMIT 100" else ""}").getOrElse("")
  }

  private def limitSql = limit.map(l => s" LIMIT $l").getOrElse("")
}

case class IncompleteOrientQuery(sql: String, params: Seq[AnyRef] = Nil) extends IncompleteQuery {

  private def q(op: String, right: Any) = {
    // For sql "age", op ">" and right 30, this yields "age > ?" and appends 30 to params.
    val s = s"$sql $op ?"
    val o = OrientQuery.box(right)
    OrientQuery(s, params ++ Seq(o))
  }

  override def is(right: Any): OrientQuery = {
    // A null comparison becomes IS NULL and adds no param, since box is never reached.
    if (right == null) OrientQuery(s"$sql IS NULL", params)
    else q("=", right)
  }

  override def isNot(right: Any): OrientQuery = {
    if(right == null) OrientQuery(s"$sql IS NOT NULL", params)
    else q("<>", right)
  }

  override def gt(right: Any): OrientQuery = q(">", right)

  override def ge(right: Any): OrientQuery = q(">=", right)

  override def lt(right: Any): OrientQuery = q("<", right)

  override def le(right: Any): OrientQuery = q("<=", right)

  override def matchRe(right: String): OrientQuery = q("MATCHES", right)

  override def like(right: String): OrientQuery = q("LIKE", right)

  override def in(right: Seq[Any]): OrientQuery = {
    // Each element gets one placeholder, so Seq(1, 2) gives "x IN [ ?, ? ]".
    val r = right.map(_ => "?").mkString("[ ", ", ", " ]")
    OrientQuery(s"$sql IN $r", params ++ right.map(OrientQuery.box))
  }
}

/**
 * An empty condition: and(String) starts without a leading AND, and combining returns the other
 * query, so it can seed a fold.
 */
object NilOrientQuery extends OrientQuery("") {
  override def and(newLeft: String): IncompleteOrientQuery = IncompleteOrientQuery(newLeft, params)

  override def and(other: CompleteQuery): CompleteQuery = other match {
    case oq: OrientQuery => oq
    case _ => throw new IllegalArgumentException(other.getClass.getName)
  }

  override def or(other: CompleteQuery): CompleteQuery = other match {
    case oq: OrientQuery => oq
    case _ => throw new IllegalArgumentException(other.getClass.getName)
  }
}
