package com.emc.brsue.raven

import java.io.{File, FileInputStream}
import java.net.{HttpURLConnection, URL}
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl._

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

  /** GET over HTTPS, trusting only the certificate that CertUtils keeps. */
  def https(port: Int, path: String = "/"): Reply = {
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(CertUtils.certFile))
    val keys = KeyStore.getInstance(KeyStore.getDefaultType)
    keys.load(null, null)
    keys.setCertificateEntry("ui", cert)
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    trust.init(keys)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(null, trust.getTrustManagers, null)
    val c = new URL(s"https://127.0.0.1:$port$path").openConnection().asInstanceOf[HttpsURLConnection]
    c.setSSLSocketFactory(ssl.getSocketFactory)
    c.setHostnameVerifier(new HostnameVerifier { def verify(h: String, s: SSLSession) = true })
    Reply(c.getResponseCode, Source.fromInputStream(c.getInputStream, "UTF-8").mkString)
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
