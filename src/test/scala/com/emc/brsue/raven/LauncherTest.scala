/*
 * Starts RavenLauncher in separate JVMs and judges each run by its ports, exit code and output
 * file. Each launch gets a fresh temporary directory for the database and the UI working
 * directory. The services named in the registry file are compared, in order, with the "Starting
 * service" lines of the log, which shows how far startup got before a failure.
 */
package com.emc.brsue.raven

import java.io.File
import java.net.{InetAddress, ServerSocket}
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.emc.brsue.raven.TestSupport._
import org.junit.Assert._
import org.junit.Test

import scala.io.Source
import scala.util.Try

/** The whole program started by RavenLauncher, and its failures. */
class LauncherTest {
  /**
   * A new directory on each call keeps the database and UI files of one run apart from every other
   * run.
   */
  private def launch(props: String*): (Process, File) = {
    val dir = Files.createTempDirectory("launch").toFile
    startJava(dir, props ++ Seq(s"-Dorientdb.directory=$dir/db", s"-DnodeService.workingDirectory=$dir/ui"),
      "com.emc.brsue.raven.RavenLauncher")
  }

  /**
   * The registry file lists one service class per line, in the order the launcher is expected to
   * start them.
   */
  private val registered = Source.fromInputStream(getClass.getResourceAsStream(
    "/META-INF/services/com.emc.brsue.raven.util.StartupService")).getLines().toList

  /**
   * A log line "Starting service a.B" yields "a.B", in the order the lines appear.
   */
  private def started(log: String) = "Starting service (\\S+)".r.findAllMatchIn(log).map(_.group(1)).toList

  @Test def startsEveryServiceInOrderAndStopsThemAll(): Unit = {
    val (p, out) = launch("-Dhttp.port=18282", "-Dnode.port=18444")
    try {
      assertEquals(200, eventually(90)(https(18444)).code)
      assertEquals(Reply(200, "Hello from Raven"), http("GET", "/", port = 18282))
      val log = read(out)
      assertEquals(registered, started(log))
      assertTrue(log, log.contains("Build info for raven 1.0.0-SNAPSHOT"))
      // destroy asks for a normal termination, so shutdown hooks run and log the scheduler stop.
      // destroyForcibly in finally handles a run that hangs.
      p.destroy()
      assertTrue(p.waitFor(30, TimeUnit.SECONDS))
      assertTrue(read(out), read(out).contains("Scheduler shutting down"))
      // The retry ends once the UI's HTTPS port refuses, which shows the UI stopped along with the
      // launcher.
      assertTrue(eventually(10) { assertTrue(Try(https(18444)).isFailure); true })
    } finally p.destroyForcibly()
  }

  @Test def aFatalStartFailureStopsTheRestAndExits13(): Unit = {
    // Starting the test server takes the configured http.port. The launched program is given the
    // same port, so its REST start fails fatally; only services registered before NodeServiceImpl
    // get logged as started.
    server
    val (p, out) = launch(s"-Dhttp.port=$port", "-Dnode.port=18445")
    try {
      assertTrue(p.waitFor(90, TimeUnit.SECONDS))
      assertEquals(read(out), 13, p.exitValue)
      assertEquals(registered.takeWhile(_ != "com.emc.brsue.raven.NodeServiceImpl"), started(read(out)))
    } finally p.destroyForcibly()
  }

  @Test def aUiThatNeverSaysItStartedOrLogsAnErrorIsFatal(): Unit = {
    val taken = new ServerSocket(18446, 1, InetAddress.getByName("127.0.0.1"))
    // Two fatal UI cases: on port 18445 the expected startup message is changed so it never
    // appears, with a 3s wait; on 18446 the port is already held by taken. Each must end with exit
    // 13 and a fatal error for NodeServiceImpl.
    try for ((port, props) <- Seq(18445 -> Seq("-Dnode.startupMessage=Other", "-DnodeService.startupWait=3s"), 18446 -> Nil)) {
      val (p, out) = launch(Seq("-Dhttp.port=18283", s"-Dnode.port=$port") ++ props: _*)
      try {
        assertTrue(p.waitFor(90, TimeUnit.SECONDS))
        assertEquals(read(out), 13, p.exitValue)
        assertTrue(read(out).contains("Fatal Error starting up com.emc.brsue.raven.NodeServiceImpl"))
      } finally p.destroyForcibly()
    } finally taken.close()
    // After the 18445 run, no UI may be left serving on that port.
    assertTrue(Try(https(18445)).isFailure)
  }

  @Test def comesUpWithoutRabbitMq(): Unit = {
    // rabbitmq.port points at a port where the test expects no broker. HTTP and the UI must still
    // come up, and the failed connect must show in the log.
    val (p, out) = launch("-Dhttp.port=18284", "-Dnode.port=18447", "-Drabbitmq.port=5999")
    try {
      assertEquals(Reply(200, "Hello from Raven"), eventually(90)(http("GET", "/", port = 18284)))
      eventually(30) { assertTrue(read(out), read(out).contains("Could not connect to RabbitMQ at localhost:5999")) }
      assertEquals(200, eventually(90)(https(18447)).code)
    } finally { p.destroy(); p.waitFor(30, TimeUnit.SECONDS); p.destroyForcibly() }
  }
}
