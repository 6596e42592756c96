/*
 * Checks how ScheduleDefinition parses text into Cron, FixedDelay, FixedRate and Single, and that
 * Scheduler runs each kind, keeps a schedule going after a run throws and uses a schedule set in
 * config. Counting is the shared probe: each run increments count and counts down a latch sized to
 * the number of runs the test waits for.
 */
package com.emc.brsue.raven.scheduler

import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class Counting(val schedule: ScheduleDefinition, runs: Int) extends Schedulable {
  val latch = new CountDownLatch(runs)
  val count = new AtomicInteger
  /**
   * The count goes up before the latch, so a thread released by the latch sees every counted run.
   */
  override def run(): Unit = { count.incrementAndGet(); latch.countDown() }
}

/** Only its first run throws, so the runs after it log nothing. */
class Failing(schedule: ScheduleDefinition) extends Counting(schedule, 2) {
  /**
   * super.run counts first, so count is 1 only on the first run; the latch of 2 is released only
   * if a second run follows the throw.
   */
  override def run(): Unit = { super.run(); if (count.get == 1) throw new IllegalStateException("the first run fails") }
}

/** Its schedule is replaced in config (pom.xml) by Cron: * * * * * ? */
class CronConfigured extends Counting(FixedDelay(1, 1, TimeUnit.HOURS), 2)

/** Schedule texts and the scheduler running each kind. */
class SchedulerTest {
  @Test def textFormsParseIntoDefinitions(): Unit = {
    assertEquals(Cron("0 0/30 * * * ?"), ScheduleDefinition("Cron(0 0/30 * * * ?)"))
    assertEquals(Cron("0 0 * * * ?"), ScheduleDefinition(" Cron: 0 0 * * * ? "))
    assertEquals(FixedDelay(1, 2, TimeUnit.SECONDS), ScheduleDefinition("FixedDelay(1, 2, SECONDS)"))
    assertEquals(FixedRate(0, 5, TimeUnit.MINUTES), ScheduleDefinition("FixedRate(0,5,MINUTES)"))
    assertEquals(Single(3, TimeUnit.HOURS), ScheduleDefinition("Single(3, HOURS)"))
    // A short form without an initial delay gets a quarter of the period: 1 hour gives 15 of 60
    // minutes, 1000 gives 250 of 1000 ms, and a bare 5 seconds becomes FixedDelay with 1250 of
    // 5000 ms.
    assertEquals(FixedDelay(15, 60, TimeUnit.MINUTES), ScheduleDefinition("FixedDelay: 1 hour"))
    assertEquals(FixedRate(250, 1000, TimeUnit.MILLISECONDS), ScheduleDefinition("FixedRate: 1000"))
    assertEquals(Single(10, TimeUnit.SECONDS), ScheduleDefinition("Single: 10 seconds"))
    assertEquals(FixedDelay(1250, 5000, TimeUnit.MILLISECONDS), ScheduleDefinition("5 seconds"))
    // Text with no keyword that is not a duration is read as a cron expression.
    assertEquals(Cron("0 15 10 * * ?"), ScheduleDefinition("0 15 10 * * ?"))
    assertEquals(FixedDelay(500, 2000, TimeUnit.MILLISECONDS), FixedDelay(500.millis, 2.seconds))
    // An unknown word, an unknown unit, a zero period and an unreadable duration each raise
    // IllegalArgumentException.
    for (bad <- Seq("sometimes", "FixedDelay(1, 2, FORTNIGHTS)", "FixedDelay: 0 seconds", "Single: forever"))
      try { ScheduleDefinition(bad); fail(bad) } catch { case _: IllegalArgumentException => }
    try { Single(-1); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def unitsMayBeFollowedBySpaces(): Unit = {
    assertEquals(FixedDelay(0, 1, TimeUnit.SECONDS), ScheduleDefinition("FixedDelay( 0, 1, SECONDS )"))
    assertEquals(FixedRate(0, 1, TimeUnit.SECONDS), ScheduleDefinition("FixedRate( 0, 1, SECONDS )"))
    assertEquals(Single(2, TimeUnit.SECONDS), ScheduleDefinition("Single( 2, SECONDS )"))
  }

  @Test def aCronSetInConfigIsTheOneThatRuns(): Unit = {
    val task = new CronConfigured
    Scheduler.schedule(task)
    // Only the every-second cron from config can run twice within 5 seconds; the hourly FixedDelay
    // given in code would not run at all in that time.
    assertTrue(task.latch.await(5, TimeUnit.SECONDS))
  }

  @Test def aRunThatThrowsDoesNotStopTheSchedule(): Unit = {
    val failing = Seq(FixedDelay(0, 20, TimeUnit.MILLISECONDS), Cron("* * * * * ?")).map(new Failing(_))
    failing.foreach(Scheduler.schedule)
    for (c <- failing) assertTrue(c.schedule.toString, c.latch.await(5, TimeUnit.SECONDS))
  }

  @Test def everyKindRuns(): Unit = {
    val single = new Counting(Single(10.millis), 1)
    val rate = new Counting(FixedRate(0, 20, TimeUnit.MILLISECONDS), 3)
    val delay = new Counting(FixedDelay(0, 20, TimeUnit.MILLISECONDS), 3)
    val cron = new Counting(Cron("* * * * * ?"), 2)
    Seq(single, rate, delay, cron).foreach(Scheduler.schedule)
    for (c <- Seq(single, rate, delay, cron)) assertTrue(c.schedule.toString, c.latch.await(5, TimeUnit.SECONDS))
    // The pause after the latches gives any extra run of single time to show up in its count.
    Thread.sleep(100)
    assertEquals(1, single.count.get)
  }
}
