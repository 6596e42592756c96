/*
 * Turns text into one of four schedule kinds (cron expression, fixed delay, fixed rate or a single
 * delayed run), and each kind checks its own arguments when built. Parsing tries the call-like
 * forms with an explicit TimeUnit first, then the prefixed forms that take a Scala duration
 * string. Anything else is tried as a fixed delay and then as a cron expression. The shared
 * companion helpers build fixed schedules from durations, and by default the initial delay is a
 * quarter of the period.
 */
package com.emc.brsue.raven.scheduler

import java.util.concurrent.TimeUnit

import org.quartz.CronExpression

import scala.concurrent.duration.{ Duration, FiniteDuration }
import scala.util.Try

object ScheduleDefinition {
  private val CronPat       = """Cron\s*\((.+)\)""".r
  private val FixedDelayPat = """FixedDelay\s*\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(.+?)\s*\)""".r
  private val FixedRatePat  = """FixedRate\s*\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(.+?)\s*\)""".r
  private val SinglePat     = """Single\s*\(\s*(\d+)\s*,\s*(.+?)\s*\)""".r
  // a bare number is taken as milliseconds
  @throws[NumberFormatException] private def duration(s: String) = (try Duration(s) catch {
    case _: NumberFormatException ⇒ Duration(s"$s millis")
  }) match {
    case d: FiniteDuration ⇒ d
    case _                 ⇒ throw new NumberFormatException(s)
  }
  @throws[NumberFormatException] @throws[IllegalArgumentException] def apply(s: String) = s.trim match {
    case CronPat(cron)                        ⇒ Cron(cron)
    // TimeUnit.valueOf needs the exact enum name, such as SECONDS, and throws
    // IllegalArgumentException for any other text.
    case FixedDelayPat(initial, period, unit) ⇒ FixedDelay(initial.toLong, period.toLong, TimeUnit.valueOf(unit))
    case FixedRatePat(initial, period, unit)  ⇒ FixedRate(initial.toLong, period.toLong, TimeUnit.valueOf(unit))
    case SinglePat(delay, unit)               ⇒ Single(delay.toLong, TimeUnit.valueOf(unit))
    // The number of characters dropped equals the length of each prefix, so "Cron: x" leaves "x"
    // after trimming.
    case d if d startsWith "Cron:"            ⇒ Cron(d drop 5 trim)
    case d if d startsWith "FixedDelay:"      ⇒ FixedDelay(duration(d drop 11))
    case d if d startsWith "FixedRate:"       ⇒ FixedRate(duration(d drop 10))
    case d if d startsWith "Single:"          ⇒ Single(duration(d drop 7))
    // Any failure, including a require in FixedDelay, falls back to Cron. If Cron also rejects the
    // text, the caller gets IllegalArgumentException carrying the original input.
    case d ⇒ Try {
      FixedDelay(duration(d))
    } recover { case _ ⇒ Cron(d) } getOrElse {
      throw new IllegalArgumentException(d)
    }
  }
}
sealed trait ScheduleDefinition
/** Parameters match [[java.util.concurrent.ScheduledExecutorService#scheduleWithFixedDelay]]
  *
  * @param initialDelay Delay prior to the first execution
  * @param period Period between termination of one execution and the next
  * @param unit Units for initialDelay and period
  */
case class FixedDelay(initialDelay: Long, period: Long, unit: TimeUnit) extends ScheduleDefinition {
  // A zero initial delay is allowed, but the period must be positive. A failed require throws
  // IllegalArgumentException.
  require(FiniteDuration(initialDelay, unit) >= Duration.Zero, s"negative initialDelay: $initialDelay")
  require(FiniteDuration(period, unit) > Duration.Zero, s"non-positive period: $period")
}
/** Parameters match [[java.util.concurrent.ScheduledExecutorService#scheduleAtFixedRate]]
  *
  * @param initialDelay Delay prior to the first execution
  * @param period Period between start of one execution and the next
  * @param unit Units for initialDelay and period
  */
case class FixedRate(initialDelay: Long, period: Long, unit: TimeUnit) extends ScheduleDefinition {
  require(FiniteDuration(initialDelay, unit) >= Duration.Zero, s"negative initialDelay: $initialDelay")
  require(FiniteDuration(period, unit) > Duration.Zero, s"non-positive period: $period")
}
/**
  * Parameters match [[java.util.concurrent.ScheduledExecutorService#schedule]]
  * @param delay Delay prior to the execution
  * @param unit Units for delay
  */
case class Single(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS) extends ScheduleDefinition {
  require(FiniteDuration(delay, unit) >= Duration.Zero, s"negative delay: $delay")
}
/**
 * Validation is delegated to Quartz's cron syntax check.
 */
case class Cron(cron: String) extends ScheduleDefinition { require(CronExpression.isValidExpression(cron), s"not a valid cron expression: $cron") }

/**
 * All overloads end in the abstract three-argument apply, which the FixedDelay and FixedRate
 * companions supply.
 */
sealed trait FixedSchedule[T <: ScheduleDefinition] {
  def apply(initialDelay: Long, period: Long, unit: TimeUnit): T
  def apply(initialDelay: FiniteDuration, period: FiniteDuration): T = {
    // TimeUnit values are ordered from finest to coarsest, so min picks the finer unit and nothing
    // is lost. For example, 500 millis and 2 seconds become (500, 2000, MILLISECONDS).
    val units: TimeUnit = Seq(initialDelay.unit, period.unit).min
    apply(initialDelay.toUnit(units).toLong, period.toUnit(units).toLong, units)
  }
  def apply(period: FiniteDuration): T = apply(period / 4, period)
  def apply(initialDelay: Long, period: Long): T = apply(initialDelay, period, TimeUnit.MILLISECONDS)
  /**
   * Integer division: a period of 1000 gives an initial delay of 250, and a period of 3 gives 0.
   */
  def apply(period: Long): T = apply(period / 4, period, TimeUnit.MILLISECONDS)
  def apply(period: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): T = apply(period / 4, period, unit)
}
object FixedDelay extends FixedSchedule[FixedDelay]
object FixedRate extends FixedSchedule[FixedRate]
object Single {
  /**
   * Keeps the duration's own unit instead of converting it to milliseconds.
   */
  def apply(delay: FiniteDuration) = new Single(delay.length, delay.unit)
}
