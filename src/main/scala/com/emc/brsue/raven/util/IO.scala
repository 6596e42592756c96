/*
 * Loan-pattern helpers that apply a function to a resource and then close it, whatever the
 * function's outcome. Two closing overloads, one for values convertible to Closeable and one for
 * scala.io.Source, both pass a closer function to closingImpl. A structural-type implicit lets any
 * object with close() act as a Closeable.
 */
package com.emc.brsue.raven.util

import java.io.Closeable

import com.emc.brsue.raven.log.Logger

import scala.io.Source
import scala.language.{implicitConversions, reflectiveCalls}
import scala.util.control.NonFatal

/**
 * Utilities for reading and writing files and other Input/Output processing.
 */
object IO {
  private val log = Logger(IO)

  /**
   * Implicitly convert structurally Closeable objects (objects with a <tt>def close(): Unit</tt>) to Closeable.
   */
  implicit class CloseableBridge(c: {def close(): Unit}) extends Closeable {
    /**
     * The call goes through reflection because c has a structural type, which is why
     * reflectiveCalls is imported.
     */
    override def close() = c.close()
  }

  /**
   * A loan pattern for any [[Closeable]].  Example of expected usage:
   * @example{{{
class MyFileReader(file: File) extends Closeable {
  private val stream = new FileInputStream(file)

  def readLine: String = ??? //some implementation 

  override def close() = stream.close()
}

log.info(closing(new MyFileReader(new File("something.txt"))) { in ⇒
  in.readLine
})
   * }}}
   * @param c the value to operate on
   * @param f the function that will be applied to the value
   * @tparam A the type of the value and of the conversion to Closeable
   * @tparam B the return type of the operation
   * @return the result of calling the given function on the value
   */
  def closing[A <% Closeable, B](c: A)(f: A ⇒ B): B = closingImpl(c, (_: A).close(), f)

  /**
   * Scala's Source requires using <tt>close()</tt> rather than requiring <tt>Closeable</tt>.
   * This loan pattern is identical to [[closing]] otherwise.
   * @param s the source to operate on
   * @param f the function that will be applied to the value
   * @tparam A the type of the source
   * @tparam B the return type of the operation
   * @return the result of calling the given function on the value
   * @see closing
   */
  def closing[A <: Source, B](s: A)(f: A ⇒ B): B = closingImpl(s, (_: A).close(), f)

  /**
   * Returns f's result, and any exception from f still propagates once closing is done. A
   * non-fatal failure in close is only logged as a warning, so it cannot replace that result or
   * exception. A null resource is still passed to f but is never closed.
   */
  private def closingImpl[A, B](closable: A, closer: (A) ⇒ Unit, f: A ⇒ B) = {
    try {
      f(closable)
    } finally {
      if (closable != null) {
        try {
          closer(closable)
        } catch {
          case NonFatal(e) ⇒ log.warn(s"Error closing $closable (ignoring)", e)
        }
      }
    }
  }
}
