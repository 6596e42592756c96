/*
 * Checks SubsetParams: how the prefix of a query value picks the filter operation, how the
 * resulting spec filters, sorts and pages an in-memory list according to each field's type, and
 * how it renders as an OrientDB query with bind values. fields maps each param name to a getter,
 * spec builds a spec from params, sort, start and limit, and names runs a spec over four fixed
 * items and returns the names that remain.
 */
package com.emc.brsue.raven.rest

import java.util.Date

import com.emc.brsue.raven.dbstore.orientdb.OrientQuery
import org.junit.Assert._
import org.junit.Test

/**
 * One field of each type the filters handle: text, whole number, decimal, date and boolean.
 */
case class Item(name: String, size: Int, ratio: Double, when: Date, on: Boolean)

/** Subset params, in-memory subsets and their database form. */
class SubsetTest {
  private val fields = Seq[(String, Item => Any)]("name" -> (_.name), "size" -> (_.size), "ratio" -> (_.ratio),
    "when" -> (_.when), "on" -> (_.on))
  private def spec(params: Map[String, String], sort: Option[String] = None, start: Int = 0, limit: Int = 0) =
    SubsetParams(params, sort, start, limit).subsetSpec(fields: _*)

  /**
   * Sizes are 1, 5, 9 and 5, so two items tie, and Beta's capital letter tests case handling.
   */
  private val items = List(
    Item("alpha", 1, 0.5, new Date(1000), on = true),
    Item("Beta", 5, 1.5, new Date(2000), on = false),
    Item("gamma", 9, 2.5, new Date(3000), on = true),
    Item("delta", 5, 3.5, new Date(4000), on = false))

  private def names(params: Map[String, String], sort: Option[String] = None, start: Int = 0, limit: Int = 0) =
    spec(params, sort, start, limit).listSubset.subset(items).payload.map(_.name).toList

  @Test def valuePrefixesChooseTheOperation(): Unit = {
    def op(v: String) = spec(Map("size" -> v)).filter.head
    assertEquals((FilterOp.eq, "5"), (op("5").operation, op("5").value))
    assertEquals((FilterOp.ne, "5"), (op("!5").operation, op("!5").value))
    assertEquals((FilterOp.like, "5"), (op("*5").operation, op("*5").value))
    assertEquals((FilterOp.ge, "5"), (op(">=5").operation, op(">=5").value))
    // >=a,b becomes between, with the comma turned into a semicolon; >a;b becomes inside.
    assertEquals((FilterOp.between, "1;5"), (op(">=1,5").operation, op(">=1,5").value))
    assertEquals((FilterOp.gt, "5"), (op(">5").operation, op(">5").value))
    assertEquals((FilterOp.inside, "1;5"), (op(">1;5").operation, op(">1;5").value))
    assertEquals((FilterOp.le, "5"), (op("<=5").operation, op("<=5").value))
    assertEquals((FilterOp.lt, "5"), (op("<5").operation, op("<5").value))
    // Params that name no known field are dropped.
    assertTrue(spec(Map("other" -> "1")).filter.isEmpty)
    assertEquals(Some(false), spec(Map(), Some("-size")).sort.map(_.ascending))
    assertEquals(Some(true), spec(Map(), Some("+size")).sort.map(_.ascending))
    // + and - choose the direction, no sign sorts ascending, and an unknown field gives no sort.
    assertEquals(None, spec(Map(), Some("nothing")).sort)
  }

  @Test def listSubsetFiltersByTypeSortsAndPages(): Unit = {
    assertEquals(List("Beta", "delta"), names(Map("size" -> "5")))
    assertEquals(List("alpha", "gamma"), names(Map("size" -> "!5")))
    assertEquals(List("Beta", "gamma", "delta"), names(Map("size" -> ">=5")))
    // inside leaves out both ends, so from sizes 1, 5, 9, 5 only the two 5s remain; between keeps
    // all four.
    assertEquals(List("Beta", "delta"), names(Map("size" -> ">1;9")))
    assertEquals(List("alpha", "Beta", "gamma", "delta"), names(Map("size" -> ">=1;9")))
    assertEquals(List("gamma", "delta"), names(Map("ratio" -> ">2.0")))
    assertEquals(List("alpha", "gamma"), names(Map("on" -> "true")))
    // like matches a case-insensitive substring of the value's text, so *TRU matches true and *bet
    // matches Beta.
    assertEquals(List("alpha", "gamma"), names(Map("on" -> "*TRU")))
    assertEquals(List("Beta"), names(Map("name" -> "*bet")))
    // Dates compare as instants, so this keeps the items at 1000 and 2000 ms.
    assertEquals(List("alpha", "Beta"), names(Map("when" -> "<=1970-01-01T00:00:02Z")))
    // When several params are given, an item must satisfy all of them.
    assertEquals(List("Beta", "delta"), names(Map("when" -> "*00:00:0", "size" -> "5")))
    // A value that cannot be read as the field's type matches nothing instead of failing.
    assertEquals(Nil, names(Map("size" -> "big")))
    assertEquals(List("delta", "gamma", "Beta", "alpha"), names(Map(), Some("-ratio")))
    // Name sorting is case-sensitive, so the capital B of Beta sorts before alpha.
    assertEquals(List("Beta", "alpha", "delta", "gamma"), names(Map(), Some("name")))
    // Sorted by when, start 1 with limit 2 gives the second and third items; grandTotal counts all
    // four, and hasMore is true because one item is left.
    val page = spec(Map(), Some("when"), start = 1, limit = 2).listSubset.subset(items)
    assertEquals((List("Beta", "gamma"), Some(4), true), (page.payload.map(_.name).toList, page.grandTotal, page.hasMore))
    assertFalse(spec(Map(), start = 2, limit = 2).listSubset.subset(items).hasMore)
    // hasMore(total) holds only when start + limit < total: 0 + 3 < 4, but 1 + 3 is not.
    assertTrue(spec(Map(), start = 0, limit = 3).hasMore(4))
    assertFalse(spec(Map(), start = 1, limit = 3).hasMore(4))
  }

  @Test def dbQuerySubsetRendersFiltersSortAndPaging(): Unit = {
    // The like value is quoted with \Q and \E so its dot is literal, and (?iu) makes the match
    // case-insensitive; between and inside each become two bound values.
    val q = spec(Map("name" -> "*a.b", "size" -> ">=1;9", "ratio" -> ">1;2"), Some("-size"), 5, 10).dbQuerySubset.query
    assertEquals(
      (" WHERE ( ( name MATCHES ? ) AND ( ( size >= ? ) AND size <= ? ) ) AND ( ( ratio > ? ) AND ratio < ? ) ORDER BY size desc SKIP 5 LIMIT 10",
        Seq("(?iu)^.*\\Qa.b\\E.*$", "1", "9", "1", "2")),
      OrientQuery(q))
    // With no params the query only pages, and a limit of 0 renders as LIMIT -1.
    assertEquals((" SKIP 0 LIMIT -1", Nil), OrientQuery(spec(Map()).dbQuerySubset.query))
  }
}
