/*
 * Describes a subset query: field filters with an operation and a text value, an optional sort,
 * and a start/limit window. Filter values are parsed on demand into Int, Double, Boolean, Date or
 * String, and two-part values are split first.
 */
package com.emc.brsue.raven.rest

import scala.util.Try

import com.emc.brsue.raven.json.JsonFormats._
import java.util.Date

object FilterOp extends Enumeration {
  val eq, ne, lt, le, gt, ge, between, inside, like = Value
}

object Filter {
  private val IntMf = manifest[Int]
  private val DoubleMf = manifest[Double]
  private val BooleanMf = manifest[Boolean]
  private val DateMf = manifest[Date]
  private val StringMf = manifest[String]
  /**
   * The requested type is chosen by comparing its manifest with the cached ones. Other types, or
   * text that fails to parse, give None.
   */
  private def valueOf[B: Manifest](v: String): Option[B] = {
    implicitly[Manifest[B]] match {
      case IntMf => Try { v.toInt }.toOption.asInstanceOf[Option[B]]
      case DoubleMf => Try { v.toDouble }.toOption.asInstanceOf[Option[B]]
      case BooleanMf => Try { v.toBoolean }.toOption.asInstanceOf[Option[B]]
      case DateMf => for {d <- jsonFormats.dateFormat.parse(v)} yield d.asInstanceOf[B]
      case StringMf => Some(v).asInstanceOf[Option[B]]
      case _ => None
    }
  }

  /**
   * "1,5" gives ("1","5"). Anything that does not split into exactly two parts, such as "1" or
   * "1,2,3", gives None.
   */
  def split(value: String): Option[(String, String)] = value.split("""[\s;,><=]+""") match {
    case a if a.size == 2 => Some(a.head, a.last)
    case _ => None
  }

  def join(a: String, b: String): String = a + ";" + b
}
case class Filter[A](fieldName: String, field: A => _, operation: FilterOp.Value = FilterOp.eq, value: String) {
  def valueAs[B: Manifest]: Option[B] = Filter.valueOf[B](value)
  /**
   * None if either half fails to parse as B.
   */
  def splitAs[B: Manifest]: Option[(B, B)] = Filter.split(value) match {
    case Some((a, b)) => for {
      va <- Filter.valueOf[B](a)
      vb <- Filter.valueOf[B](b)
    } yield (va, vb)
    case _ => None
  }
}

case class Sort[A](fieldName: String, field: A => Any, ascending: Boolean = true)

case class SubsetSpec[A](filter: Iterable[Filter[A]] = Nil, sort: Option[Sort[A]] = None, start: Int = 0, limit: Int = 0) {
  def listSubset = ListSubset(this)

  def dbQuerySubset = new DbQuerySubset(this)

  /**
   * Limit 0 never reports more. With start 0 and limit 10, a total of 11 gives true and a total of
   * 10 gives false.
   */
  def hasMore(grandTotal: Int) = limit > 0 && (start + limit + 1) <= grandTotal
}
