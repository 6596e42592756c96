package com.emc.brsue.raven.flrapi

import java.io.File
import java.nio.file.Files

import com.emc.brsue.raven.TestSupport._
import com.emc.brsue.raven.flrapi.db.DbRecoveryMonitorStartup
import com.emc.brsue.raven.flrapi.messaging.RecoverMessageMonitor
import net.liftweb.json._
import stubs.FlrAdapterStandIn

import scala.concurrent.Await
import scala.concurrent.duration._

/** The server, the started recovery services and the adapter stand-in over a folder made here. */
object FlrFixture {
  /**
   * The range tests split the backups at a point between these two instants, so backup1 must stay
   * before that point and backup2 after it.
   */
  val backup1 = "2024-01-01T10:00:00.500Z"
  val backup2 = "2024-03-01T10:00:00.500Z"

  /**
   * Backed-up trees sit under hypervisor/vm/backups/<backup>/ and running VMs under
   * hypervisor/vm/live/; vm2 has only a live tree, and hvB has no VMs at all.
   */
  lazy val root: File = {
    val r = Files.createTempDirectory("flr").toFile
    def file(path: String, text: String = "x") = {
      val f = new File(r, path)
      f.getParentFile.mkdirs()
      Files.write(f.toPath, text.getBytes)
    }
    // Each docs file holds its own name as text, which the recovery tests read back to check what
    // was copied.
    for (n <- Seq("a.txt", "b.txt", "c.log", "d.txt", "e.txt")) file(s"hvA/vm1/backups/$backup1/docs/$n", n)
    file(s"hvA/vm1/backups/$backup1/docs/.hidden")
    // This text is 19 bytes long, the size the browse test expects for /etc/hosts.
    file(s"hvA/vm1/backups/$backup1/etc/hosts", "127.0.0.1 localhost")
    file(s"hvA/vm1/backups/$backup2/docs/x.txt")
    file("hvA/vm1/live/docs/live.txt")
    file("hvA/vm2/live/var/log.txt")
    new File(r, "hvB").mkdirs()
    r
  }

  lazy val adapter: FlrAdapterStandIn = {
    server
    new DbRecoveryMonitorStartup().startup()
    new RecoverMessageMonitor().startup()
    val a = new FlrAdapterStandIn(root, 150)
    Await.result(a.start(), 30.seconds)
    a
  }

  def asked(messageType: String): Int = adapter.answered.getOrElse(messageType, 0)

  def login(): Map[String, String] = {
    adapter
    val r = http("POST", "/authorization", "<Assertion><user>me</user></Assertion>")
    Map("X-HypervFLR-Auth" -> (parse(r.body) \ "payload" \ "accessToken").values.toString)
  }

  def open(hv: String)(implicit auth: Map[String, String]): String =
    (parse(http("POST", s"/hypervisors/$hv", headers = auth).body) \ "payload").values.toString

  def get(path: String)(implicit auth: Map[String, String]): JValue = {
    val r = http("GET", path, headers = auth)
    if (r.code != 200) throw new AssertionError(s"$path: $r")
    parse(r.body)
  }

  /**
   * The deep search can give an object of several matched fields, an array, nothing or a single
   * value; each case becomes a list of strings, so one match and many compare the same way.
   */
  def strings(json: JValue, field: String): List[String] = json \ "payload" \\ field match {
    case JObject(fields) => fields.map(_.value.values.toString)
    case JArray(items) => items.map(_.values.toString)
    case JNothing => Nil
    case v => List(v.values.toString)
  }
}
