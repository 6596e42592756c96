/*
 * Turns a task with a Cron schedule into a chain of one-shot runs. Each run works out the delay to
 * the cron expression's next fire time, runs the wrapped task, then schedules itself again through
 * Scheduler, even when that run throws.
 */
package com.emc.brsue.raven.scheduler

import java.util.Date

import org.quartz.CronExpression

import scala.concurrent.duration._

class CronSchedulable private (cronSchedulable: Schedulable) extends Schedulable {
  require(cronSchedulable.scheduleOverride.isInstanceOf[Cron])

  private val cron = new CronExpression(cronSchedulable.scheduleOverride.asInstanceOf[Cron].cron)

  override def schedule: Single = scheduleOverride

  override def scheduleOverride: Single = {
    val now = new Date()
    // Clamped at zero, so a fire time already past gives an immediate run.
    Single(math.max(cron.getNextValidTimeAfter(now).getTime - now.getTime, 0L).millis)
  }

  override def run(): Unit = {
    try cronSchedulable.run()
    finally Scheduler.scheduleQuietly(this)
  }
}

object CronSchedulable {
  def schedule(cronSchedulable: Schedulable): Unit = Scheduler.scheduleQuietly(new CronSchedulable(cronSchedulable))
}
