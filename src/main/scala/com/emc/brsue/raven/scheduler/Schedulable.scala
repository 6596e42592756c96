/*
 * Defines a Runnable task with a default schedule that configuration can replace. Scheduler reads
 * scheduleOverride rather than schedule when deciding how to run it.
 */
package com.emc.brsue.raven.scheduler

/**
 * A task that can be [[Scheduler.schedule scheduled]].
 *
 * @example{{{
import com.emc.brsue.raven.scheduler._

import scala.concurrent.duration._

class MySchedulable extends Schedulable {
  override def schedule = Cron("0 0/30 * * * ?")

  override def run() = println("Running periodically!")
}

Scheduler.schedule(new MySchedulable)
}}}
Configuration overrides may be provided in application.conf:
{{{
scheduler.org.example.package.MySchedulable.schedule = "every 5 minutes"
}}}
 */
trait Schedulable extends Runnable {
  import com.emc.brsue.raven.conf._

  /**
   * @return the default schedule
   */
  def schedule: ScheduleDefinition

  /**
   * @return the schedule override from config if present, otherwise the default schedule
   */
  def scheduleOverride: ScheduleDefinition = {
    // The key uses the runtime class's full name, so each subclass needs its own entry. For
    // example, class org.example.MyJob reads scheduler.org.example.MyJob.schedule.
    val path = s"scheduler.${getClass.getName}.schedule"
    if (hasPath(path)) ScheduleDefinition(string(path))
    else schedule
  }
}
