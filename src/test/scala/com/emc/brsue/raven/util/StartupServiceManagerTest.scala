/*
 * Builds StartupServiceManager instances over stub services that log each start and stop into one
 * shared list, so the exact order of calls can be compared.
 */
package com.emc.brsue.raven.util

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

/** The rules the whole program's start rests on: services start in order, errors are forgiven unless fatal. */
class StartupServiceManagerTest {
  private val calls = ListBuffer[String]()

  /**
   * fails makes both startup and shutdown throw, which shows that shutdown goes on past a failing
   * service too.
   */
  class Svc(name: String, fails: Boolean = false, override val startupErrorIsFatal: Boolean = false) extends StartupService {
    override def startup(): Unit = { calls += s"start $name"; if (fails) throw new IllegalStateException(name) }
    override def shutdown(): Unit = { calls += s"stop $name"; if (fails) throw new IllegalStateException(name) }
  }

  private def manager(s: StartupService*) = new StartupServiceManager { override val services: Seq[StartupService] = s }

  @Test def aForgivenFailureLetsTheRestStart(): Unit = {
    val m = manager(new Svc("a"), new Svc("b", fails = true), new Svc("c"))
    m.startup()
    m.shutdown()
    // b's forgiven failure still lets c start, and shutdown reaches every service in start order
    // even though b throws again.
    assertEquals(List("start a", "start b", "start c", "stop a", "stop b", "stop c"), calls.toList)
  }

  @Test def aFatalFailureStopsEveryServiceAndRethrows(): Unit = {
    try {
      manager(new Svc("a"), new Svc("b", fails = true, startupErrorIsFatal = true), new Svc("c")).startup()
      fail()
    } catch { case e: IllegalStateException => assertEquals("b", e.getMessage) }
    // c was never started, yet all three services are stopped before b's error is rethrown.
    assertEquals(List("start a", "start b", "stop a", "stop b", "stop c"), calls.toList)
  }
}
