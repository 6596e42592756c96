/*
 * Runs the OrientDB server inside this JVM over the databases of orientdb.directory, with an HTTP
 * and a binary listener on 127.0.0.1 when orientdb.server.http/binary are enabled. Once started,
 * its context serves every OrientDB database of this process.
 */
package com.emc.brsue.raven.dbstore.orientdb

import com.orientechnologies.orient.server.config._
import com.orientechnologies.orient.server.network.protocol.binary.ONetworkProtocolBinary
import com.orientechnologies.orient.server.network.protocol.http.ONetworkProtocolHttpDb
import com.orientechnologies.orient.server.{OServer, OServerMain}

import scala.collection.JavaConverters._

/**
 * Owns at most one in-process server, held in server. startup and shutdown lock the OrientDB
 * object, the same monitor that OrientDB.context and closeEmbedded use, so a session cannot pick
 * up the embedded context while it is being replaced.
 */
object OrientDBServer {
  private val config = OrientDB.config.config("server")
  val listenAddr: String = config.string("listenAddr")
  val httpEnabled: Boolean = config.boolean("http.enabled")
  val binaryEnabled: Boolean = config.boolean("binary.enabled")

  def httpBaseUri: String = s"http://$listenAddr:${config.int("http.port")}/"

  def binaryUri(dbName: String): String = s"remote:$listenAddr:${config.int("binary.port")}/$dbName"

  /**
   * Writes happen only under the OrientDB lock. Volatile lets context, which reads without a lock,
   * see the latest value.
   */
  @volatile private var server: Option[OServer] = None

  /**
   * This is None until startup has run and again after shutdown, and OrientDB.context then falls
   * back to its embedded context.
   */
  private[orientdb] def context = server.map(_.getContext)

  /**
   * portRange is given a single port, so port 12481 becomes the range "12481".
   */
  private def listener(protocol: String, port: Int) = {
    val l = new OServerNetworkListenerConfiguration()
    l.ipAddress = listenAddr
    l.portRange = port.toString
    l.protocol = protocol
    l
  }

  /**
   * This does nothing if a server already runs. The embedded context is closed first because the
   * server opens the same directory, and the next OrientDB.context call then returns the server's
   * context.
   */
  def startup(): Unit = OrientDB.synchronized {
    if (server.isEmpty) {
      OrientDB.closeEmbedded()
      val cfg = new OServerConfiguration()
      cfg.network = new OServerNetworkConfiguration()
      // Both protocols are always registered, but only enabled ones get a listener. With both
      // disabled, the server still serves this process through its context.
      cfg.network.protocols = List(
        new OServerNetworkProtocolConfiguration("binary", classOf[ONetworkProtocolBinary].getName),
        new OServerNetworkProtocolConfiguration("http", classOf[ONetworkProtocolHttpDb].getName)).asJava
      cfg.network.listeners = (
        (if (binaryEnabled) List(listener("binary", config.int("binary.port"))) else Nil) ++
        (if (httpEnabled) List(listener("http", config.int("http.port"))) else Nil)).asJava
      // The server is pointed at OrientDB.directory, so it finds the databases that the embedded
      // context created there.
      cfg.properties = Array(new OServerEntryConfiguration("server.database.path", OrientDB.directory))
      cfg.users = Array(new OServerUserConfiguration("root", config.string("rootPassword"), "*"))
      val s = OServerMain.create(false)
      s.startup(cfg)
      s.activate()
      server = Some(s)
      sys.addShutdownHook(shutdown())
    }
  }

  /**
   * This can be called more than once. After it, OrientDB.context opens a new embedded context on
   * next use.
   */
  def shutdown(): Unit = OrientDB.synchronized {
    server.foreach(_.shutdown())
    server = None
  }
}
