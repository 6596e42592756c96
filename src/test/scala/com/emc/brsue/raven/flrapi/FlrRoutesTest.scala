/*
 * Drives the FLR REST routes end to end through the stack FlrFixture starts, using a login token
 * as the implicit header for get, open and http. The tests cover ending a login, listing
 * hypervisors with sort, filter and paging, opening and closing hypervisor sessions, protected and
 * running VMs, backups filtered by time range, browse and search with their overflow flag, and the
 * proxy setting. Every expected list follows from the folder tree the fixture writes, so changing
 * that tree changes these results.
 */
package com.emc.brsue.raven.flrapi

import com.emc.brsue.raven.TestSupport._
import com.emc.brsue.raven.flrapi.FlrFixture._
import net.liftweb.json._
import org.junit.Assert._
import org.junit.Test

/** The FLR routes through RabbitMQ to the adapter stand-in and back. */
class FlrRoutesTest {
  /**
   * JUnit makes a new instance for each test method, so each test gets a fresh login.
   */
  implicit val auth: Map[String, String] = login()

  @Test def loginAndLogout(): Unit = {
    // An assertion without a user is refused, and so is any call made without the auth header.
    assertEquals(403, http("POST", "/authorization", "<Assertion/>").code)
    assertEquals(403, http("GET", "/hypervisors").code)
    val other = login()
    val sid = open("hvA")(other)
    // After logout the token is unknown, and the server reports that as 500 with this text, not as
    // 403.
    assertEquals(204, http("POST", "/authorization/logout", s"""["$sid"]""", other).code)
    val refused = http("GET", "/hypervisors", headers = other)
    assertEquals(500, refused.code)
    assertTrue(refused.body, refused.body.contains("unknown access token"))
    assertEquals(204, http("DELETE", "/authorization", headers = login()).code)
    val third = login()
    val sid3 = open("hvA")(third)
    // Deleting one session id also ends the login that opened it, so the token fails afterwards.
    assertEquals(204, http("DELETE", s"/authorization/$sid3", headers = third).code)
    assertEquals(500, http("GET", "/hypervisors", headers = third).code)
  }

  @Test def hypervisorsAndSessions(): Unit = {
    // hvA and hvB are the two top folders, so sort=-hvHost puts hvB first.
    assertEquals(List("hvB", "hvA"), strings(get("/hypervisors?sort=-hvHost"), "hvHost"))
    assertEquals(List("hvB"), strings(get("/hypervisors?hvHost=hvB"), "hvHost"))
    // limit=1 from start 0 returns the first of two hosts, with hasMore true and grandTotal 2.
    val page = get("/hypervisors?limit=1&start=0")
    assertEquals((List("hvA"), JBool(true), JInt(2)), (strings(page, "hvHost"), page \ "hasMore", page \ "grandTotal"))
    val unknown = http("POST", "/hypervisors/nothere", headers = auth)
    assertTrue(unknown.body, unknown.code == 500 && unknown.body.contains("unknown hypervisor - nothere"))
    val (s1, s2) = (open("hvA"), open("hvB"))
    // A session id is compound: HvSessionId splits it into host and session part, and rebuilding
    // it from those parts gives an equal id.
    assertEquals(HvSessionId("hvA", HvSessionId(s1).sessionId), HvSessionId(s1))
    assertEquals(204, http("POST", "/hypervisorSession/close", s"""["$s1"]""", auth).code)
    assertEquals(204, http("DELETE", s"/hypervisorSession/$s2", headers = auth).code)
    // Both ways of closing leave the session unknown to later calls.
    for (s <- Seq(s1, s2)) assertTrue(http("GET", s"/hypervisorSession/$s/vms", headers = auth).body.contains("unknown session"))
  }

  @Test def protectedAndRunningVms(): Unit = {
    val s = open("hvA")
    // vm1 has backups and vm2 only a live tree, so only vm1 is protected, while both count as
    // running.
    assertEquals(List("vm1"), strings(get(s"/hypervisorSession/$s/vms"), "vmHost"))
    assertEquals(List("vm1", "vm2"), strings(get(s"/hypervisorSession/$s/runningVms"), "vmHost"))
    // A leading * is a like filter, so *2 keeps only hosts whose name contains 2.
    assertEquals(List("vm2"), strings(get(s"/hypervisorSession/$s/runningVms?vmHost=*2"), "vmHost"))
    assertEquals(JString("vm1"), get(s"/hypervisorSession/$s/vms/vm1") \ "payload" \ "vmHost")
    assertEquals(404, http("GET", s"/hypervisorSession/$s/vms/vm9", headers = auth).code)
    assertEquals(404, http("GET", s"/hypervisorSession/$s/runningVms/vm9", headers = auth).code)
    // A running VM's root paths are the top folders of its live tree.
    assertEquals(List("/var"), strings(get(s"/hypervisorSession/$s/runningVms/vm2"), "rootPaths"))
  }

  @Test def backupsWithTheirRange(): Unit = {
    val vm = s"/hypervisorSession/${open("hvA")}/vms/vm1/backups"
    assertEquals(List(backup1, backup2), strings(get(vm), "backup"))
    // %3E%3D decodes to >= and the semicolon joins the two bounds, so only backup2 falls inside
    // this range.
    assertEquals(List(backup2), strings(get(s"$vm?backup=%3E%3D2024-02-01T00:00:00Z;2024-04-01T00:00:00Z"), "backup"))
    assertEquals(List(backup1), strings(get(s"$vm?backup=%3C2024-02-01T00:00:00Z"), "backup"))
    // > is strict, so a bound equal to backup2 keeps nothing.
    assertEquals(Nil, strings(get(s"$vm?backup=%3E2024-03-01T10:00:00.500Z"), "backup"))
    val one = get(s"$vm/$backup1")
    assertEquals(List("/docs", "/etc"), strings(one, "rootPaths"))
    // An unknown backup or VM is a 404, unlike the unknown folder below.
    assertEquals(404, http("GET", s"$vm/2020-01-01T00:00:00Z", headers = auth).code)
  }

  @Test def browseAndSearchWithOverflow(): Unit = {
    val s = open("hvA")
    val b = s"/hypervisorSession/$s/vms/vm1/backups/$backup1"
    val docs = get(s"$b/browse?dir=/docs&limit=2")
    // .hidden sorts before a.txt, and with limit=2 the listing stops after two entries and sets
    // overflow because more remain.
    assertEquals((List("/docs/.hidden", "/docs/a.txt"), JBool(true)), (strings(docs, "path"), docs \ "overflow"))
    assertEquals(JBool(true), (docs \ "payload")(0) \ "isHidden")
    val etc = get(s"$b/browse?dir=/etc")
    // 19 is the length of the hosts text that FlrFixture writes.
    assertEquals((List("/etc/hosts"), JBool(false), JInt(19)), (strings(etc, "path"), etc \ "overflow", etc \\ "size"))
    // Without dir the backup root is listed, and these paths carry no leading slash; the same
    // holds for dir=docs on a running VM.
    assertEquals(List("docs", "etc"), strings(get(s"$b/browse"), "path"))
    assertEquals(List("docs/live.txt"), strings(get(s"/hypervisorSession/$s/runningVms/vm1/browse?dir=docs"), "path"))
    // Search covers the four .txt files in docs, so limit=2 returns a.txt and b.txt and sets
    // overflow.
    val txt = get(s"$b/search?pattern=*.txt&limit=2")
    assertEquals((List("/docs/a.txt", "/docs/b.txt"), JBool(true)), (strings(txt, "path"), txt \ "overflow"))
    val log = get(s"$b/search?pattern=*.log&dir=/docs")
    assertEquals((List("/docs/c.log"), JBool(false)), (strings(log, "path"), log \ "overflow"))
    assertEquals(List("/docs/live.txt"), strings(get(s"/hypervisorSession/$s/runningVms/vm1/search?pattern=live*"), "path"))
    // A missing folder comes back as 500, not 404.
    assertEquals(500, http("GET", s"$b/browse?dir=/nothere", headers = auth).code)
  }

  @Test def nmmraProxy(): Unit = {
    // PUT takes the proxy from the path and echoes it, and the GET reads the same value back.
    assertEquals(JString("proxy:3128"), parse(http("PUT", "/nmmraProxy/proxy:3128", headers = auth).body) \ "payload")
    assertEquals(JString("proxy:3128"), get("/nmmraProxy") \ "payload")
  }
}
