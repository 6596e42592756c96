package com.emc.brsue.raven

import java.io.File
import java.net.{HttpURLConnection, URL}

import com.emc.brsue.raven.rest.Server

import scala.io.Source

/** HTTP calls against the test server, and programs of this build run as separate processes. */
object TestSupport {
  case class Reply(code: Int, body: String)

  lazy val port: Int = conf.int("http.port")

  /** The REST server of the test JVM, joined from the registered routes as the program does. */
  lazy val server: Server = {
    val s = new Server()
    s.startup()
    s
  }

  def http(method: String, path: String, body: String = null, headers: Map[String, String] = Map.empty,
           port: Int = port): Reply = {
    val c = new URL(s"http://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    c.setRequestMethod(method)
    headers.foreach { case (k, v) => c.setRequestProperty(k, v) }
    if (body != null) {
      c.setDoOutput(true)
      c.setRequestProperty("Content-Type", if (body.startsWith("<")) "text/xml" else "application/json")
      c.getOutputStream.write(body.getBytes("UTF-8"))
    }
    val code = c.getResponseCode
    val in = Option(if (code < 400) c.getInputStream else c.getErrorStream)
    Reply(code, in.map(i => try Source.fromInputStream(i, "UTF-8").mkString finally i.close()).getOrElse(""))
  }

  /** Starts a main class of this build in its own JVM, with its output in a file. */
  def startJava(dir: File, props: Seq[String], mainAndArgs: String*): (Process, File) = {
    val out = File.createTempFile("raven", ".out")
    val cmd = Seq(new File(sys.props("java.home"), "bin/java").getPath, "-cp", sys.props("java.class.path")) ++
      props ++ mainAndArgs
    val pb = new ProcessBuilder(cmd: _*).directory(dir).redirectErrorStream(true).redirectOutput(out)
    (pb.start(), out)
  }

  def read(f: File): String = Source.fromFile(f, "UTF-8").mkString

  def eventually[T](seconds: Int)(f: => T): T = {
    val end = System.currentTimeMillis + seconds * 1000L
    def attempt(): T = try f catch {
      case e: Throwable if System.currentTimeMillis < end => Thread.sleep(200); attempt()
    }
    attempt()
  }
}
