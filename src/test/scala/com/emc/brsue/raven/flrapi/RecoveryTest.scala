/*
 * Starts recoveries through the backup routes and polls the recovery status route until no item is
 * pending, then checks each item's outcome, the copied files, the returned links and the zip
 * archive. Other tests drive RecoveryMonitor directly: they start statuses, send the adapter's
 * result messages to the monitor's route with the recovery id as correlation id, and check how
 * each kind of message changes the items. The remaining tests cover concurrent updates to one
 * status, RecoveryStatus transitions on their own, request validation, and the garbage collector
 * expiring old statuses from both the database monitor and the in-memory one.
 */
package com.emc.brsue.raven.flrapi

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.util.{Date, UUID}
import java.util.zip.ZipInputStream

import com.emc.brsue.raven.TestSupport._
import com.emc.brsue.raven.flrapi.FlrFixture._
import com.emc.brsue.raven.flrapi.db.DbRecoveryMonitor
import com.emc.brsue.raven.flrapi.messaging._
import com.emc.brsue.raven.messaging.Messaging
import com.emc.brsue.raven.scheduler.FixedDelay
import net.liftweb.json._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

/** Recoveries, their links, cancel, the status monitor and its view. */
class RecoveryTest {
  implicit val auth: Map[String, String] = login()
  /**
   * The formats extract[RecoveryStatus] needs to read the status JSON.
   */
  implicit val formats: Formats = FlrMessage.jsonFormats
  /**
   * Each test instance opens its own hvA session, which every backup path below is built on.
   */
  private val session = open("hvA")
  private val backup = s"/hypervisorSession/$session/vms/vm1/backups/$backup1"

  private def post(path: String, body: String) = http("POST", s"$backup/$path", body, auth)
  /**
   * Fails with the reply body as the message unless the start returned 200, then yields the
   * recovery id from the payload.
   */
  private def idOf(r: Reply) = { assertEquals(r.body, 200, r.code); (parse(r.body) \ "payload").values.toString }
  /**
   * The status route returns a list even for a single id, so head takes its only entry.
   */
  private def status(id: String) = parse(http("GET", s"/recovery?recoveryId=$id", headers = auth).body).extract[List[RecoveryStatus]].head
  private def items(id: String) = status(id).items.sortBy(_.path).map(i => (i.path, i.status))
  /**
   * The assertion fails while any item is still pending, so eventually keeps calling it; the final
   * items come back sorted by path so that arrival order does not matter.
   */
  private def done(id: String) = eventually(20) {
    val s = status(id)
    assertFalse(s.toString, s.items.exists(_.status == RecoveryItemStatus.pending))
    s.items.sortBy(_.path)
  }

  @Test def recoverCopiesFilesAndReportsEachPath(): Unit = {
    val target = Files.createTempDirectory("target").toFile
    // A file, a folder and a path that does not exist: only the missing one fails, and the other
    // two still succeed.
    val id = idOf(post("recover", s"""{"paths":["/docs/a.txt","/etc","/missing"],"targetHost":"localhost","targetPath":"$target"}"""))
    assertEquals(List(("/docs/a.txt", "success"), ("/etc", "success"), ("/missing", "failed")), done(id).map(i => (i.path, i.status)))
    assertEquals(Some("no such file: /missing"), status(id).items.find(_.path == "/missing").get.message)
    // A file lands under the target by its bare name, while a folder keeps its subtree, as
    // etc/hosts shows.
    assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath)))
    assertTrue(new File(target, "etc/hosts").isFile)
  }

  @Test def recoverUrlsLinkEachFileAndPackedOneArchive(): Unit = {
    // recoverUrls gives one link per file, and the first link serves a.txt's own text.
    val urls = done(idOf(post("recoverUrls", """{"paths":["/docs/a.txt","/etc/hosts"]}""")))
    assertEquals(List("success", "success"), urls.map(_.status))
    assertEquals("a.txt", Source.fromURL(urls.head.url.get).mkString)
    // recoverUrl packs every path into one archive, so all items share one link, and a folder path
    // brings its files along as docs/... entries.
    val packed = done(idOf(post("recoverUrl", """{"paths":["/docs","/etc/hosts"]}""")))
    assertEquals(1, packed.map(_.url).distinct.size)
    val zip = new ZipInputStream(packed.head.url.get.openStream())
    // getNextEntry returns null after the last entry, which ends the iterator.
    val names = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(_.getName).toSet
    assertTrue(names.toString, Set("docs/a.txt", "docs/e.txt", "etc/hosts").subsetOf(names))
  }

  @Test def cancelLeavesPendingItemsCanceled(): Unit = {
    val target = Files.createTempDirectory("target").toFile
    val paths = Seq("a.txt", "b.txt", "c.log", "d.txt", "e.txt").map("/docs/" + _)
    val id = idOf(post("recover", s"""{"paths":[${paths.map('"' + _ + '"').mkString(",")}],"targetHost":"localhost","targetPath":"$target"}"""))
    // The cancel is sent right after the start, so some of the five copies are still pending and
    // end up canceled.
    assertEquals(204, http("DELETE", s"/hypervisorSession/$session/recover/$id", headers = auth).code)
    val after = done(id)
    assertTrue(after.toString, after.exists(_.status == RecoveryItemStatus.canceled))
    // Reading the status again after a pause checks that no late result replaced a canceled item.
    Thread.sleep(500)
    assertEquals(after.map(_.status), status(id).items.sortBy(_.path).map(_.status))
    // Fewer files reached the target than were asked for, so the cancel did stop some copies.
    assertTrue(target.list.length < paths.size)
  }

  @Test def badRequestsAre400(): Unit = {
    // Empty path lists, a missing targetPath and an empty targetHost are each answered with 400.
    assertEquals(400, post("recoverUrls", """{"paths":[]}""").code)
    assertEquals(400, post("recoverUrl", """{"paths":[]}""").code)
    assertEquals(400, post("recover", """{"paths":["/docs/a.txt"],"targetHost":"localhost"}""").code)
    assertEquals(400, post("recover", """{"paths":["/docs/a.txt"],"targetHost":"","targetPath":"/tmp"}""").code)
    assertEquals(400, post("recover", """{"paths":[],"targetHost":"localhost","targetPath":"/tmp"}""").code)
  }

  @Test def monitorFollowsEachMessageKind(): Unit = {
    adapter
    val hv = HvSessionId("hvA", "s")
    val (files, links) = (UUID.randomUUID.toString, UUID.randomUUID.toString)
    // Once the fixture has started, the default monitor is the database-backed one.
    assertTrue(RecoveryMonitor().isInstanceOf[DbRecoveryMonitor])
    // The files recovery has three paths and a target host and folder; the links recovery uses
    // urls mode and has no target.
    RecoveryMonitor().start(RecoveryStatus(files, hv, "vm1", new Date, Seq("p1", "p2", "p3"), "host", "/t"))
    RecoveryMonitor().start(RecoveryStatus(links, hv, "vm1", new Date, Seq("p1"), RecoveryMode.urls))
    def send(m: FlrResponseMessage, id: String) =
      // The recovery id goes in as the correlation id, which is how a result reaches its status.
      Await.result(Messaging.send(RecoverMessageMonitor.route)(m.message.copy(correlationId = Some(id))), 10.seconds)
    send(RecoverFilesResult("s", files, "p1", None), files)
    send(RecoverFilesResult("s", files, "p2", Some("disk full")), files)
    // Sent without a correlation id, this success is not applied, so p3 stays pending until the
    // adapter error below fails it.
    Messaging.send(RecoverMessageMonitor.route)(RecoverFilesResult("s", files, "p3", None).message)
    // An adapter error fails every item still pending, with its two texts joined as "lost -
    // network"; p1 and p2 keep the outcomes they already had.
    send(NetworkerAdapterError("lost", Some("network")), files)
    // RecoverLinks sets the url of the matching path in the links status.
    send(RecoverLinks("s", "vm1", new Date, List(VmRecoveryLink("p1", new URL("file:/x")))), links)
    eventually(10) {
      assertEquals(List(("p1", "success", None), ("p2", "failed", Some("disk full")), ("p3", "failed", Some("lost - network"))),
        RecoveryMonitor(files).get.items.sortBy(_.path).map(i => (i.path, i.status, i.message)))
      assertEquals(Some(new URL("file:/x")), RecoveryMonitor(links).get.items.head.url)
    }
  }

  @Test def resultsForOneRecoveryArrivingTogetherAreAllKept(): Unit = {
    val id = UUID.randomUUID.toString
    // Sixteen threads each mark a different path of the same status successful at once, and the
    // test expects none of these updates to be lost.
    val paths = (1 to 16).map("p" + _)
    RecoveryMonitor().start(RecoveryStatus(id, HvSessionId("hvA", "s"), "vm1", new Date, paths, "host", "/t"))
    val threads = paths.map(p => new Thread(new Runnable { def run(): Unit = RecoveryMonitor().successful(id, p) }))
    threads.foreach(_.start())
    threads.foreach(_.join())
    assertEquals(paths.map(_ => "success"), RecoveryMonitor(id).get.items.map(_.status))
  }

  @Test def statusTransitions(): Unit = {
    val s = RecoveryStatus("r", HvSessionId("h", "s"), "vm", new Date, Seq("a", "b", "c"), "t", "/p")
    // hvHost and hvSessionId are taken from the HvSessionId, and targetHost comes back wrapped in
    // Some.
    assertEquals(("h", HvSessionId("h", "s").compoundId, Some("t")), (s.hvHost, s.hvSessionId, s.targetHost))
    val s1 = s.successful("a").error("b", "bad")
    // Updated items move behind the pending ones: c stays first, then a and b in the order they
    // were set.
    assertEquals(List(("c", "pending", None), ("a", "success", None), ("b", "failed", Some("bad"))),
      s1.items.map(i => (i.path, i.status, i.message)).toList)
    // cancel changes only pending items, and error without a path fails only the pending c,
    // keeping a's success and b's failure.
    assertEquals(List("canceled", "success", "failed"), s1.cancel().items.map(_.status).toList)
    assertEquals(List("failed", "success", "failed"), s1.error("all").items.map(_.status).toList)
    // In packedUrl mode the success carries the url.
    assertEquals(Some(new URL("file:/u")), RecoveryStatus("r", HvSessionId("h", "s"), "vm", new Date, Seq("a"), RecoveryMode.packedUrl)
      .successful("a", new URL("file:/u")).items.head.url)
    // recover mode without a target host and path fails construction with an AssertionError.
    try { RecoveryStatus("r", HvSessionId("h", "s"), "vm", new Date, Seq("a"), RecoveryMode.recover); fail() }
    catch { case _: AssertionError => }
  }

  @Test def garbageCollectorExpiresOldStatuses(): Unit = {
    adapter
    val gc = new RecoveryMonitorGC
    // Pins both the default schedule and its override, so changing either in RecoveryMonitorGC
    // must be matched here.
    assertEquals(FixedDelay(15, 60, java.util.concurrent.TimeUnit.MINUTES), gc.schedule)
    assertEquals(FixedDelay(30, 120, java.util.concurrent.TimeUnit.MINUTES), gc.scheduleOverride)
    val hv = HvSessionId("hvA", "s")
    val (old, fresh) = (UUID.randomUUID.toString, UUID.randomUUID.toString)
    for (m <- Seq(RecoveryMonitor(), InMemoryRecoveryMonitor)) {
      // old is marked as last updated two days ago (2 × 86400000 ms), while fresh is updated now.
      m.start(RecoveryStatus(old, hv, "vm1", new Date, Seq("p"), RecoveryMode.urls).copy(updated = new Date(System.currentTimeMillis - 2 * 86400000L)))
      m.start(RecoveryStatus(fresh, hv, "vm1", new Date, Seq("p"), RecoveryMode.urls))
    }
    gc.run()
    // The in-memory monitor is expired by hand with the same cutoff, so both monitors are held to
    // one rule.
    InMemoryRecoveryMonitor.expire(gc.whereOlderThan)
    // Only the stale status is gone, from each monitor.
    for (m <- Seq(RecoveryMonitor(), InMemoryRecoveryMonitor)) assertEquals((None, true), (m(old), m(fresh).nonEmpty))
    // clear removes a status by id whatever its age.
    RecoveryMonitor().clear(fresh)
    assertEquals(None, RecoveryMonitor(fresh))
  }
}
