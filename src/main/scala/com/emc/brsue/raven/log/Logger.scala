/*
 * A named logger over SLF4J. Logger(this) names it after the caller's class, without the trailing
 * "$" of a Scala object; fatal logs at error level, the highest SLF4J has.
 */
package com.emc.brsue.raven.log

import org.slf4j.LoggerFactory

sealed abstract class Level(val name: String) {
  override def toString: String = name
}

object Level {
  case object DEBUG extends Level("DEBUG")
  case object INFO extends Level("INFO")
  case object WARN extends Level("WARN")
  case object ERROR extends Level("ERROR")
}

class Logger(name: String) {
  private val underlying = LoggerFactory.getLogger(name)

  /**
   * The message is by-name, so it is built only when debug is enabled; both debug overloads check
   * first.
   */
  def debug(msg: => String): Unit = if (underlying.isDebugEnabled) underlying.debug(msg)
  def debug(msg: => String, t: Throwable): Unit = if (underlying.isDebugEnabled) underlying.debug(msg, t)
  /**
   * The other levels take a plain String, which the caller builds even when the level is off.
   */
  def info(msg: String): Unit = underlying.info(msg)
  def info(msg: String, t: Throwable): Unit = underlying.info(msg, t)
  def warn(msg: String): Unit = underlying.warn(msg)
  def warn(msg: String, t: Throwable): Unit = underlying.warn(msg, t)
  def error(msg: String): Unit = underlying.error(msg)
  def error(msg: String, t: Throwable): Unit = underlying.error(msg, t)
  /**
   * Fatal has no Level of its own, so it is logged at error with a "FATAL: " prefix.
   */
  def fatal(msg: String, t: Throwable): Unit = underlying.error(s"FATAL: $msg", t)

  /**
   * Level is sealed and has exactly four cases, so this match covers them all. Fatal cannot be
   * reached through log.
   */
  def log(level: Level, msg: => String): Unit = level match {
    case Level.DEBUG => debug(msg)
    case Level.INFO => info(msg)
    case Level.WARN => warn(msg)
    case Level.ERROR => error(msg)
  }
}

object Logger {
  /**
   * An object a.B has runtime class name "a.B$", which becomes the logger name "a.B"; a class name
   * without "$" is kept as it is.
   */
  def apply(owner: AnyRef): Logger = new Logger(owner.getClass.getName.stripSuffix("$"))
}
