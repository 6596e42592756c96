/*
 * A scheduled job that, when enabled, removes statuses older than maxAge from whichever
 * RecoveryMonitor is active.
 */
package com.emc.brsue.raven.flrapi

import com.emc.brsue.raven.scheduler.{Schedulable, ScheduleDefinition}

class RecoveryMonitorGC extends Schedulable {
  val config = com.emc.brsue.raven.conf.config("flrapi.recoverMonitor")

  val enabled = config boolean "enabled"
  val maxAgeMillis = config millis "maxAge"
  /**
   * The cutoff is worked out again on every run. For example, at 10,000,000 ms with a maxAge of
   * 3,600,000 ms, the cutoff is 6,400,000 ms.
   */
  def whereOlderThan = new java.util.Date(System.currentTimeMillis() - maxAgeMillis)

  def recoveryMonitor = RecoveryMonitor()

  override val schedule = ScheduleDefinition(config string "schedule")
  override def run(): Unit = if(enabled) recoveryMonitor expire whereOlderThan
}
