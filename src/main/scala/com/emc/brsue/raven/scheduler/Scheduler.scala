/*
 * Runs Schedulable tasks on one shared scheduled thread pool whose size comes from config. Startup
 * schedules every Schedulable service found, and shutdown stops the pool at once. scheduleQuietly
 * maps each schedule variant to the matching executor call and hands Cron ones to CronSchedulable,
 * which calls back into it after every run.
 */
package com.emc.brsue.raven.scheduler

import java.util.concurrent.Executors

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.util.{Services, StartupService}

import scala.util.control.NonFatal

/**
 * A simple scheduler. Use [[Scheduler.schedule]] to schedule a [[Schedulable]].
 * Relies on Quartz for Cron scheduling.
 */
class Scheduler extends StartupService {
  override def startup() = Scheduler.startup()

  override def shutdown() = Scheduler.shutdown()
}

object Scheduler {
  private val log = Logger(this)

  import com.emc.brsue.raven.conf._

  val schedulerPoolSize = int("scheduler.poolSize")

  /**
   * Lazy, so the pool is built on the first scheduling call; calling shutdown before anything is
   * scheduled builds a pool only to stop it.
   */
  private lazy val scheduler = Executors.newScheduledThreadPool(schedulerPoolSize)

  private[scheduler] def startup() = {
    log.info("Scheduler starting")
    Services[Schedulable].foreach(schedule)
  }

  private[scheduler] def shutdown(): Unit = {
    log.info("Scheduler shutting down")
    scheduler.shutdownNow()
  }

  /**
   * Schedule a [[Schedulable]].
   * @param s the schedulable
   */
  def schedule(s: Schedulable): Unit = {
    scheduleQuietly(s)
    log.info(s"Scheduled $s as ${s.schedule}")
  }

  private[scheduler] def scheduleQuietly(s: Schedulable): Unit = {
    s.scheduleOverride match {
      case FixedRate(initialDelay, period, unit) ⇒ scheduler.scheduleAtFixedRate(repeating(s), initialDelay, period, unit)
      case FixedDelay(initialDelay, delay, unit) ⇒ scheduler.scheduleWithFixedDelay(repeating(s), initialDelay, delay, unit)
      case Single(t, unit) ⇒ scheduler.schedule(s, t, unit)
      case Cron(_) ⇒ CronSchedulable.schedule(s)
    }
  }

  // The executor stops repeating a task whose run throws, so a failed run is logged here instead.
  private def repeating(s: Schedulable): Runnable = new Runnable {
    override def run(): Unit = try s.run() catch { case NonFatal(e) ⇒ log.error(s"$s failed; it runs again on its schedule", e) }
  }
}
