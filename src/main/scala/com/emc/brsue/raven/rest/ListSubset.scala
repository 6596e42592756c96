/*
 * Filters, sorts and pages a collection as described by a SubsetSpec, returning a ResultWrapper.
 * The companion turns the spec's filter list into one predicate that ANDs every filter, and its
 * optional sort into a "goes first" function. Both read a field from each element and choose their
 * comparison by the runtime type of that value: Date, Int, Double and Boolean get typed
 * comparisons, and anything else is compared by its toString. The per-type filter functions are
 * built by partially applying filterIt with type-specific operators.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.json.JsonFormats._
import java.util.Date

/**
 * Filter and sort a collection.
 * @param filter the filter function, may be just (x => true)
 * @param sortWith the comparison to use to sort the results
 * @param start where to start returning results, defaults to 0
 * @param limit how many results to return, defaults to 0 which means no limit
 * @tparam A the type of element in the collection
 */
case class ListSubset[A](filter: (A) => Boolean = (_: A) => true, sortWith: (A, A) => Boolean = (_: A, _: A) => false, start: Int = 0, limit: Int = 0, orig:SubsetSpec[A]) {
  /**
   * The total passed to ResultWrapper is the count after filtering but before start and limit. For
   * example, 10 elements with 7 passing, start 2 and limit 3 leave 5 in list, so it returns 3
   * items, total Some(7) and a more-flag of true because 5 > 3.
   */
  def subset(a: Traversable[A]) = {
    val filtered = a.filter(filter).toList
    // List.sortWith is stable, so the default comparator, which always answers false, keeps the
    // filtered order.
    val list = filtered.sortWith(sortWith).drop(start)
    if (limit > 0)
      ResultWrapper(list.take(limit), Some(filtered.size), list.size > limit)
    else
      // A limit of zero or below returns everything after start.
      ResultWrapper(list, Some(filtered.size))
  }
}

object ListSubset {
  /**
   * Keeps the spec itself as orig alongside the functions derived from it.
   */
  def apply[A](s: SubsetSpec[A]): ListSubset[A] =
    new ListSubset[A](
      filterUsing[A](s.filter),
      sortWith[A](s.sort),
      s.start,
      s.limit,
      s
    )

  /**
   * Create a comparison function used to sort the collection.
   * @param sort the field and whether to sort ascending or descending
   * @tparam A the type of element in the collection
   * @return a function that compares two elements of the collection and returns true if the
   *         first element should go first
   */
  def sortWith[A](sort: Option[Sort[A]]): (A, A) => Boolean = {
    (a: A, b: A) => sort.fold(false)(s => {
        (s.field(a), s.field(b)) match {
          // Equal values give false in both directions, so ties keep their relative order.
          case (v1: Date, v2: Date) => if (s.ascending) v1.before(v2) else v1.after(v2)
          case (v1: Int, v2: Int) => if (s.ascending) v1 < v2 else v1 > v2
          case (v1: Double, v2: Double) => if (s.ascending) v1 < v2 else v1 > v2
          // Booleans order false before true, so an ascending sort puts false first.
          case (v1: Boolean, v2: Boolean) => if (s.ascending) v1 < v2 else v1 > v2
          // Pairs of different or other types compare as strings, so an Int 10 against a Double
          // 9.0 gives "10" < "9.0", which is true.
          case (v1, v2) => if (s.ascending) v1.toString < v2.toString else v1.toString > v2.toString
        }
      })
  }

  /**
   * Filter a collection.
   * @param spec the filter specification
   * @tparam A the element type
   * @return true if the element after applying the field function passes all of the filters in the spec
   */
  def filterUsing[A](spec: Iterable[Filter[A]]): (A) => Boolean = {
    (a: A) => {
      //Apply every filter in the list
      val filters = spec.map(filter => {
        // Each filter reads its own field, so different filters in one spec can test different
        // fields.
        filter.field(a) match {
          //separate logic depending on what type the field returns
          case date: Date => filterDate(filter, date)
          case int: Int => filterInt(filter, int)
          case dbl: Double => filterDouble(filter, dbl)
          case bool: Boolean => filterBool(filter, bool)
          case any => filterStr(filter, any.toString)
        }
      })
      //Reduce the list of booleans to just one, the AND of them all
      //An empty list passes.  default to true if no filters
      filters.isEmpty || filters.reduce(_ && _)
    }
  }

  /**
   * Return true if the date, formatted as a string, contains the string
   * @param d a date
   * @param s a substring to search for
   * @return true if the date as string contains the search string
   */
  def dateLike(d: Date, s: String): Boolean =
    // Formats the date with the JSON date format, then does a case-insensitive substring match.
    jsonFormats.dateFormat.format(d).toLowerCase.contains(s.toLowerCase())

  //Create specific filter functions for the various data types
  val filterDate = filterIt[Date](_.compareTo(_) == 0, _.compareTo(_) < 0, _.compareTo(_) <= 0, _.compareTo(_) > 0, _.compareTo(_) >= 0, dateLike _) _
  /**
   * The trailing underscore eta-expands filterIt's second parameter list, giving a (Filter[_], V)
   * => Boolean.
   */
  val filterInt = filterIt[Int](_ == _, _ < _, _ <= _, _ > _, _ >= _, _.toString.contains(_)) _
  val filterDouble = filterIt[Double](_ == _, _ < _, _ <= _, _ > _, _ >= _, _.toString.contains(_)) _
  /**
   * Like on a Boolean matches against "true" or "false", ignoring case.
   */
  val filterBool = filterIt[Boolean](_ == _, _ < _, _ <= _, _ > _, _ >= _, (b, s) => b.toString.toLowerCase.contains(s.toLowerCase())) _
  val filterStr = filterIt[String](_ == _, _ < _, _ <= _, _ > _, _ >= _, (a, b) => a.toLowerCase.contains(b.toLowerCase)) _

  /**
   * A helper to generate type specific filter functions.  Pass in functions to handle type-specific comparisons
   * @param eq function to return true if the two values are equal
   * @param lt function to return true if the first parameter is less than the second
   * @param le return true if the first value is less than or equal to the second
   * @param gt return true if the first value is greater than the second
   * @param ge return true if the first value is greater than or equal to the second
   * @param like return true if the first value is like the second, typically substring or case insensitive match
   * @param filter the filter specification to apply
   * @param theVal the value to apply the filter to
   * @tparam V the type of the value
   * @return true if the value passes the filter
   */
  def filterIt[V: Manifest](eq: (V, V) => Boolean, lt: (V, V) => Boolean, le: (V, V) => Boolean,
                            gt: (V, V) => Boolean, ge: (V, V) => Boolean, like: (V, String) => Boolean)
                           (filter: Filter[_], theVal: V): Boolean = {
    // When valueAs yields nothing, every comparison fails, except ne, which then passes.
    filter.operation match {
      case FilterOp.eq => filter.valueAs[V].exists(eq(theVal, _))
      case FilterOp.ne => !filter.valueAs[V].exists(eq(theVal, _))
      case FilterOp.lt => filter.valueAs[V].exists(lt(theVal, _))
      case FilterOp.le => filter.valueAs[V].exists(le(theVal, _))
      case FilterOp.gt => filter.valueAs[V].exists(gt(theVal, _))
      case FilterOp.ge => filter.valueAs[V].exists(ge(theVal, _))
      // Like passes the filter's raw string value without converting it to V.
      case FilterOp.like => like(theVal, filter.value)
      // Between is inclusive and inside is exclusive: with bounds 1 and 5, a value of 5 passes
      // between but fails inside.
      case FilterOp.between => filter.splitAs[V].exists(t => {
        ge(theVal, t._1) && le(theVal, t._2)
      })
      case FilterOp.inside => filter.splitAs[V].exists(t => { //strictly between
        gt(theVal, t._1) && lt(theVal, t._2)
      })

    }
  }
}
