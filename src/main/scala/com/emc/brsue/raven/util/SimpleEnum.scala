/*
 * A lightweight enum: each value is an instance of a SimpleEnum subclass named by a string, and a
 * container object registers those values in declaration order and looks them up by name.
 */
package com.emc.brsue.raven.util

import com.emc.brsue.raven.json

import scala.collection.mutable

/**
 * A very simplistic Enum replacement.
 * @param name the string representation of this value
 */
abstract class SimpleEnum(name: String) {
  override val toString = name
}

/**
 * A container to create a set of [[SimpleEnum SimpleEnums]].  Example of expected use:
 * @example{{{
class MyValue private (name: String) extends SimpleEnum(name)

object MyValue extends SimpleEnumContainer[MyValue] {
  val Value1 = value("Value1")
  val Value2 = value("Value2")
  val Value3 = value("Value3")
}
 * }}}
 * @tparam E the subclass of [[SimpleEnum]]
 */
abstract class SimpleEnumContainer[E <: SimpleEnum : Manifest] {
  /**
   * Reflection finds the subclass's single-String constructor and makes it accessible, so a
   * private constructor, as in the example, can still be called.
   */
  private val ctor = manifest.runtimeClass.getDeclaredConstructor(classOf[String])
  ctor.setAccessible(true)

  private val _values = mutable.LinkedHashMap[String, E]()

  /**
   * @param name the name of the value to create
   * @return a new instance of E with the given name
   */
  protected def value(name: String) = {
    // A repeated name throws. For example, calling value("Value1") twice fails, so each name maps
    // to exactly one instance.
    if (_values contains name) throw new IllegalArgumentException("duplicate: " + name)
    val v = ctor.newInstance(name).asInstanceOf[E]
    _values(name) = v
    v
  }

  /**
   * @param s the string representation of the E to return
   * @return the E represented
   */
  def apply(s: String): E = _values(s)

  /**
   * @return all the values of this type
   */
  lazy val values: Iterable[E] = _values.values

  /**
   * a [[json.SimpleStringSerializer]] for this type
   */
  lazy val jsonSerializer = new json.SimpleStringSerializer[E](this.apply _, false)
}
