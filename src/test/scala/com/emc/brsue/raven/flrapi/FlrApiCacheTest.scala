package com.emc.brsue.raven.flrapi

import com.emc.brsue.raven.dbstore.DB
import com.emc.brsue.raven.flrapi.FlrFixture._
import com.emc.brsue.raven.flrapi.db.{DbCachingBridge, DbCachingBridgeStartup}
import net.liftweb.json.JsonDSL._
import com.emc.brsue.raven.rest.SubsetSpec
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

/** List calls come from the cache database on a second ask, until a purge. */
class FlrApiCacheTest {
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  adapter
  implicit val token: AccessToken = await(FlrApi.mkApi(cache = false)(NilAccessToken).authorizeAccess(<a><b/></a>))
  private val api = FlrApi.mkApi(cache = true)(token)
  implicit val hvSpec: SubsetSpec[Hypervisor] = SubsetSpec()
  implicit val vmSpec: SubsetSpec[VirtualMachine] = SubsetSpec()

  private def countAsks[T](messageType: String)(f: => T): Int = {
    val before = asked(messageType)
    f
    asked(messageType) - before
  }

  @Test def secondAskIsServedFromTheCacheUntilAPurge(): Unit = {
    assertEquals(1, countAsks("hypervisorsRequest") {
      assertEquals(List("hvA", "hvB"), await(api.hypervisors()).payload.map(_.hvHost).toList)
      assertEquals(List("hvB"), await(api.hypervisors()(SubsetSpec(start = 1, limit = 1))).payload.map(_.hvHost).toList)
    })
    val session = await(api.openHypervisorSession("hvA"))
    assertEquals(1, countAsks("vmsRunningRequest") { await(api.vmsRunning(session)); await(api.vmsRunning(session)) })
    assertEquals(1, countAsks("vmDetailsRequest") { await(api.vmRunning(session, "vm1")); await(api.vmRunning(session, "vm1")) })
    assertEquals(1, countAsks("vmSearchRequest") {
      for (_ <- 1 to 2) await(api.search(session, "vm1", None, "*", None)(SubsetSpec()))
    })
    assertEquals(2, countAsks("vmBrowseRequest") {
      val overflowing = SubsetSpec[VmFile](limit = 2)
      for (_ <- 1 to 2) assertTrue(await(api.browse(session, "vm1", Some(backupDate), "/docs")(overflowing)).overflow)
    })
    await(api.setProxy("other:8080"))
    assertEquals(1, countAsks("hypervisorsRequest")(await(api.hypervisors())))
    await(api.closeHypervisorSession(session))
    assertTrue(Try(await(api.vmsRunning(session))).isFailure)
    await(api.releaseAccess())
    assertTrue(Try(await(api.hypervisors())).isFailure)
  }

  @Test def startupDropsTheCacheDatabase(): Unit = {
    DB(DbCachingBridge.dbName)(_.insert("HypervisorCache", "hvHost" -> "stale"))
    new DbCachingBridgeStartup().startup()
    assertEquals(0L, DB(DbCachingBridge.dbName)(_.count("HypervisorCache")))
  }

  private def backupDate = com.emc.brsue.raven.json.JsonFormats.jsonFormats.dateFormat.parse(backup1).get
}
