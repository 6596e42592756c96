/*
 * Starts this build's main programs in their own JVMs, the way a user would, and checks their exit
 * codes, output and HTTP answers. RavenLauncher must print usage when given any argument.
 * rest.Main must serve and exit on a password route or fail when its port is taken. The OrientDB
 * Main must bring up the server with its databases.
 */
package com.emc.brsue.raven

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.emc.brsue.raven.TestSupport._
import org.junit.Assert._
import org.junit.Test

/** The programs as their users start them. */
class ProgramsTest {
  /**
   * The current directory is the working directory of every JVM started here except the OrientDB
   * one.
   */
  private val dir = new File(".")

  @Test def launcherWithAnArgumentPrintsBannerAndUsageAndExits1(): Unit = {
    // Any argument at all makes the launcher print its banner and usage and exit 1. The usage must
    // have its jar name filled in, with no unreplaced placeholder left.
    val (p, out) = startJava(dir, Nil, "com.emc.brsue.raven.RavenLauncher", "help")
    assertTrue(p.waitFor(60, TimeUnit.SECONDS))
    assertEquals(1, p.exitValue)
    val text = read(out)
    assertTrue(text, text.contains("\u001b[0;92m  ____"))
    assertTrue(text, text.contains("java -jar hyperv-flr-ui.jar <any argument>"))
    assertFalse(text, text.contains("${JARNAME}"))
  }

  @Test def restMainServesHelloAndExitsOnThePassword(): Unit = {
    // http.rest.exit sets the password; only the path /exit/<password> shuts the program down.
    val (p, out) = startJava(dir, Seq("-Dhttp.port=18181", "-Dhttp.rest.exit=secret"), "com.emc.brsue.raven.rest.Main")
    try {
      assertEquals(Reply(200, "Hello from Raven"), eventually(60)(http("GET", "/", port = 18181)))
      // A wrong password answers 404, the same as a route that does not exist.
      assertEquals(404, http("GET", "/exit/wrong", port = 18181).code)
      // The 204 arrives before the program exits after the 50 ms delay, and it must then end with
      // status 0.
      assertEquals(204, http("GET", "/exit/secret?delay=50", port = 18181).code)
      assertTrue(p.waitFor(30, TimeUnit.SECONDS))
      assertEquals(read(out), 0, p.exitValue)
    } finally p.destroyForcibly()
  }

  @Test def restMainExits13WhenThePortIsTaken(): Unit = {
    // The shared test server already holds the configured port, so this Main must fail its start
    // and exit 13.
    server
    val (p, out) = startJava(dir, Seq(s"-Dhttp.port=$port"), "com.emc.brsue.raven.rest.Main")
    try {
      assertTrue(p.waitFor(60, TimeUnit.SECONDS))
      assertEquals(read(out), 13, p.exitValue)
    } finally p.destroyForcibly()
  }

  @Test def orientDbMainStartsTheServerAndCreatesTheDatabases(): Unit = {
    val db = Files.createTempDirectory("odb").toFile
    // The JVM runs in a temporary directory, so the relative database directory is created there.
    // create.database asks for an extra database "made" besides "test".
    val (p, out) = startJava(db, Seq("-Dcreate.database=made", "-Dorientdb.server.http.port=12481",
      "-Dorientdb.server.binary.port=12425"), "com.emc.brsue.raven.dbstore.orientdb.Main")
    try {
      // These are the credentials the test expects the server's root user to accept on the HTTP
      // listener.
      val auth = Map("Authorization" -> ("Basic " + java.util.Base64.getEncoder.encodeToString("root:raven".getBytes)))
      val list = eventually(90) {
        val r = http("GET", "/listDatabases", headers = auth, port = 12481)
        assertTrue(r.body, r.body.contains("\"test\""))
        r
      }
      assertTrue(list.body, list.body.contains("\"made\""))
      val text = read(out)
      assertTrue(text, text.contains("HTTP URI: http://127.0.0.1:12481/"))
      // The printed binary URI is expected to contain the literal text "$dbName" where a database
      // name goes.
      assertTrue(text, text.contains("Binary URI: remote:127.0.0.1:12425/$dbName"))
      // The test expects databases under raven-db in the working directory.
      assertTrue(new File(db, "raven-db/test").isDirectory)
    } finally p.destroyForcibly()
  }
}
