/*
 * Gathers a request's query parameters into SubsetParams, with start defaulting to 0 and limit to
 * a configured value. subsetSpec then pairs those parameters with named field extractors to build
 * a SubsetSpec of filters, an optional sort and the paging bounds.
 */
package com.emc.brsue.raven.rest

import spray.routing.{HttpService, Directive1}

object SubsetParamsDirective {
  val defaultLimit = Server.config.int("rest.defaultLimit")
}

trait SubsetParamsDirective {
  this: HttpService =>
  val subsetParams: Directive1[SubsetParams] = {
    import SubsetParamsDirective._
    (parameterMap & parameters('sort.?, 'start.?(0), 'limit.?(defaultLimit))).as(SubsetParams)
  }
}

case class SubsetParams(allParams: Map[String, String], sortParam: Option[String], start: Int, limit: Int) {
  def subsetSpec[A](paramsOfA: (String, A => Any)*): SubsetSpec[A] = {
    // If a name is passed twice, toMap keeps the last extractor.
    val pOfA = paramsOfA.toMap
    SubsetSpec(
      pOfA.filterKeys(allParams.contains) map { case (k, f) =>
        (k, allParams(k), f)
      } map { case (k, v, f) => {
        // the prefix of the parameter value selects the filter operation
        if (v.startsWith("!")) Filter(k, f, FilterOp.ne, v.tail)
        else if (v.startsWith("*")) Filter(k, f, FilterOp.like, v.tail)
        else if (v.startsWith(">=")) {
          // The two-character prefix is tested before ">" so ">=5" is not read as ">" with "=5"; a
          // value that Filter.split turns into a pair becomes a between filter instead of ge.
          Filter.split(v.drop(2)) match {
            case Some((a,b)) => Filter(k, f, FilterOp.between, Filter.join(a, b))
            case None => Filter(k, f, FilterOp.ge, v.drop(2))
          }
        }
        else if (v.startsWith(">")) {
          // A value that splits into a pair becomes an inside filter, otherwise gt.
          Filter.split(v.tail) match {
            case Some((a,b)) => Filter(k, f, FilterOp.inside, Filter.join(a, b))
            case None => Filter(k, f, FilterOp.gt, v.tail)
          }
        }
        else if (v.startsWith("<=")) Filter(k, f, FilterOp.le, v.drop(2))
        else if (v.startsWith("<")) Filter(k, f, FilterOp.lt, v.tail)
        else Filter(k, f, FilterOp.eq, v)
      }},
      sortParam flatMap { sp =>
        // "-size" gives spNorm "size" and descending; "+size" or "size" sort ascending.
        val ascending = !sp.startsWith("-")
        val spNorm = if (ascending && !sp.startsWith("+")) sp else sp.tail
        // A sort field with no matching extractor yields no Sort.
        pOfA.get(spNorm) map { f =>
          Sort(spNorm, f, ascending)
        }
      },
      start,
      limit
    )
  }

  def stringSubset = subsetSpec[String]("value" -> identity[String])
}
