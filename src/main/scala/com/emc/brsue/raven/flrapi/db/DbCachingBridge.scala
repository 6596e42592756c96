/*
 * Caches messaging-API results in a database, one table per kind of query. Each row is tagged with
 * a key, the hypervisor session, a salted hash of the access token and an expiry time. A hit takes
 * the table's read lock, counts unexpired matching rows and returns the requested subset. A miss
 * calls the underlying fetch, replaces the stored rows under the write lock and returns a subset.
 * Proxy changes, session closes and access releases purge rows from every table.
 */
package com.emc.brsue.raven.flrapi.db

import java.util.Date
import java.util.concurrent.locks.{Lock, ReentrantReadWriteLock}

import com.emc.brsue.raven.conf._
import com.emc.brsue.raven.dbstore.DB
import com.emc.brsue.raven.dbstore.QueryDSL._
import com.emc.brsue.raven.flrapi._
import com.emc.brsue.raven.flrapi.messaging.FlrMessagingApi
import com.emc.brsue.raven.json.JsonFormats.jsonFormats
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{ResultWrapper, SubsetSpec}
import com.emc.brsue.raven.util.{Memoize1, StartupService}
import net.liftweb.json.Extraction.{decompose, extract}
import net.liftweb.json.JsonAST.JObject
import net.liftweb.json.JsonDSL._

import scala.concurrent.Future

class DbCachingBridgeStartup extends StartupService {
  override val startupErrorIsFatal: Boolean = true
  override def startup(){
    // Dropping before the enabled check means rows from an earlier run never survive a restart,
    // even when caching is off.
    DB.dropDb(DbCachingBridge.dbName)
    if (DbCachingBridge.enabled) DB.ensureDb(DbCachingBridge.dbName)
  }
}
object DbCachingBridge {
  val log: Logger = Logger(this)
  val enabled: Boolean = boolean("flrapi.dbCache.enabled")
  val expirationMillis: Long = millis("flrapi.dbCache.expiration")
  val dbName: String = string("flrapi.dbCache.dbName")

  object Table extends Enumeration {
    val HypervisorCache,
        VmsProtectedCache,
        VmsRunningCache,
        VmBackupsCache,
        RootPathsCache,
        BrowseCache,
        SearchCache = Value
  }

  /**
   * Generated once per process, so a token hashes differently after each restart, and rows stored
   * under an old salt can never match.
   */
  private[db] val tokenSalt = TokenHash.genSalt

  /**
   * A token's hash under tokenSalt, kept for memoize.defaultTTL, so the slow PBKDF2 runs once per
   * token in that time and not on every cached call, nor once per table when the token is released.
   */
  private[db] val tokenHash: AccessToken => String = Memoize1(TokenHash(_: AccessToken, tokenSalt))

  /**
   * Built from every enum value, so locks(t) always finds a lock for any Table value.
   */
  private val locks = Table.values.toSet[Table.Value].map(_ -> new ReentrantReadWriteLock).toMap
  private def readLock[T](tableEnum: Table.Value)(f: => T): T = locked(locks(tableEnum).readLock, f)
  private def writeLock[T](tableEnum: Table.Value)(f: => T): T = locked(locks(tableEnum).writeLock, f)
  /**
   * The finally block releases the lock even when f throws.
   */
  private def locked[T](lock: Lock, f: => T): T = {
    lock.lock()
    try {
      f
    } finally {
      lock.unlock()
    }
  }

  /**
   * Options are flattened and None becomes empty, so key("vm1", None, "/a") gives "vm1||/a", and
   * Some("a") formats the same as "a".
   */
  def key(keyParts: Any*): String = keyParts.map(fmtPart).mkString("|")
  def fmtPart(part: Any): String = part match {
    case Some(x) => fmtPart(x)
    case None => ""
    case date: Date => jsonFormats.dateFormat.format(date)
    case obj => obj.toString
  }
}
/**
 * A caching messaging bridge that keeps results in a DB
 */
trait DbCachingBridge extends FlrApiMessagingBridge {
  def expirationMillis: Long = DbCachingBridge.expirationMillis
  def dbName: String = DbCachingBridge.dbName

  /**
   * Get one of the types of data this bridge supports caching for
   * @param tableEnum the Table to retrieve from
   * @param hvSessionId the Session id
   * @param key a key to distinguish this query from others made to the same table for the same hvSessionId
   * @param data a block that gets the data to put in the table, if no valid cached data is available
   * @param sub the subsetting specifier
   * @tparam Z the type of data
   * @return the requested data
   */
  private def getOrElseUpdate[Z](tableEnum: DbCachingBridge.Table.Value,
                                hvSessionId: HvSessionId,
                                key: String,
                                data: => Future[Traversable[Z]])(implicit sub: SubsetSpec[Z], manifestZ: Manifest[Z]): Future[ResultWrapper[Z]] = {
    // A plain fetch is treated as never overflowing, so its full result is always written to the
    // cache.
    getOrElseUpdateWithOverflow[Z](tableEnum, hvSessionId, key, data.map((_, false)))
  }

  private[db] def getOrElseUpdateWithOverflow[Z](tableEnum: DbCachingBridge.Table.Value,
                                hvSessionId: HvSessionId,
                                key: String,
                                data: => Future[(Traversable[Z], Boolean)])(implicit sub: SubsetSpec[Z], manifestZ: Manifest[Z]): Future[ResultWrapper[Z]] = {
    def now = System.currentTimeMillis
    val table = tableEnum.toString
    val tokenHash = DbCachingBridge.tokenHash(accessToken)
    // keyQuery matches a stored list whether or not it has expired, and it is used for deletion;
    // expQuery adds the expiry check and is used for lookups.
    val keyQuery = "_key_" is key and "_hvSessionId_" is hvSessionId.compoundId and "_token_" is tokenHash
    val expQuery = keyQuery and "_expires_" gt now
    val cached: Option[ResultWrapper[Z]] = DB(dbName) { db =>
      // The read lock keeps a writer from replacing rows between the count and the query, while
      // still letting readers run in parallel.
      DbCachingBridge.readLock(tableEnum) {
        // Any unexpired row counts as a hit. An empty fetched list inserts no rows, so an empty
        // result is a miss every time and is fetched again.
        if (db.count(table, expQuery) == 0)
          None //cache miss
        else {
          //read from the cache
          val dbSub = sub.dbQuerySubset
          val cacheQuery = dbSub and expQuery
          DbCachingBridge.log.debug(s"Query $table with $cacheQuery")
          val q = db.query(table, cacheQuery)
          // String items are stored wrapped in a "value" field (see the insert below), so they are
          // unwrapped before extraction.
          val q1 = if (manifest[Z] != manifest[String]) q
          else q.map(_ \ "value")
          val results = q1.map(extract[Z])
          // Counts the filtered rows across the whole stored list, not just the page, so hasMore
          // can compare the page position with the full total.
          val grandTotal = db.count(table, expQuery and dbSub.filterQuery).toInt
          Some(ResultWrapper(
            payload = results,
            grandTotal = Some(grandTotal),
            hasMore = sub.hasMore(grandTotal)
          ))
        }
      }
    }
    cached match {
      case Some(results) => Future.successful(results)
      case None =>
        //cache miss
        DbCachingBridge.log.debug(s"Cache miss for $table with $expQuery")
        // The by-name data block is evaluated only here, on a miss.
        for ((zs, overflow) <- data) yield {
          // An overflowed result is returned with its overflow flag and never stored, so a
          // truncated list is never served from the cache later.
          if (overflow) {
            sub.listSubset.subset(zs).copy(overflow = true)
          } else DbCachingBridge.writeLock(tableEnum) {
            val jExtras = ("_key_" -> key) ~
              ("_hvSessionId_" -> hvSessionId.compoundId) ~
              ("_token_" -> tokenHash) ~
              ("_expires_" -> (now + expirationMillis))

            //write the complete list to the cache
            DB(dbName) { db =>
              // Removes every earlier row under this key, including expired ones, so the rows do
              // not pile up as duplicates.
              db.delete(table, keyQuery)
              for (obj <- zs.map(decompose).map {
                case z: JObject => z ~ jExtras
                case primitive => ("value" -> primitive) ~ jExtras
              }) {
                db.insert(table, obj)
              }
            }
            //return a subset
            sub.listSubset.subset(zs)
          }
        }
    }
  }

  override def setProxy(proxy: String): Future[String] = {
    // The purge runs right away and does not wait for the future returned by super.
    val f = super.setProxy(proxy)
    DB(dbName) { db =>
      // A proxy change empties every table completely, for all sessions and tokens.
      for (t <- DbCachingBridge.Table.values) DbCachingBridge.writeLock(t) {
        db.delete(t.toString)
      }
    }

    f
  }

  override def closeHypervisorSession(hvSessionId: HvSessionId): Future[Unit] = {
    val f = super.closeHypervisorSession(hvSessionId)

    DB(dbName) { db =>
      for (t <- DbCachingBridge.Table.values) DbCachingBridge.writeLock(t) {
        // Each table is locked in turn while its rows for this session are deleted.
        db.delete(t.toString, "_hvSessionId_" is hvSessionId.compoundId)
      }
    }

    f
  }

  override def releaseAccess(): Future[Unit] = {
    val f = super.releaseAccess()

    DB(dbName) { db =>
      for (t <- DbCachingBridge.Table.values) DbCachingBridge.writeLock(t) {
        // The hash under the same process salt is the stored _token_ value, so
        // only this token's rows are removed.
        db.delete(t.toString, "_token_" is DbCachingBridge.tokenHash(accessToken))
      }
    }

    f
  }

  override def hypervisors()(implicit subsetSpec: SubsetSpec[Hypervisor]) =
    // Hypervisor lists do not depend on a session, so a fixed HvSessionId lets sessions share one
    // entry, which is still kept apart by token hash.
    getOrElseUpdate(DbCachingBridge.Table.HypervisorCache, HvSessionId("all", "all"), "hyperv", {
      msgApi.hypervisors()
    })

  override def vmsProtected(hvSessionId: HvSessionId)(implicit subsetSpec: SubsetSpec[VirtualMachine]) =
    getOrElseUpdate(DbCachingBridge.Table.VmsProtectedCache, hvSessionId, "vmProtected", {
      msgApi.vmsProtected(hvSessionId)
    })

  override def vmsRunning(hvSessionId: HvSessionId)(implicit subsetSpec: SubsetSpec[VirtualMachine]) =
    getOrElseUpdate(DbCachingBridge.Table.VmsRunningCache, hvSessionId, "vmRunning", {
      msgApi.vmsRunning(hvSessionId)
    })

  override def backups(hvSessionId: HvSessionId,
                       vmHost: String,
                       startTime: Option[Date],
                       endTime: Option[Date])(implicit subsetSpec: SubsetSpec[VmBackup]) =
    getOrElseUpdate(DbCachingBridge.Table.VmBackupsCache, hvSessionId, DbCachingBridge.key(vmHost, startTime, endTime), {
      msgApi.backups(hvSessionId, vmHost, startTime, endTime)
    })

  override def rootPaths(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date]) = {
    // Uses a default SubsetSpec and returns only the payload list, dropping the totals.
    implicit val sub = SubsetSpec[String]()
    getOrElseUpdate(DbCachingBridge.Table.RootPathsCache, hvSessionId, DbCachingBridge.key(vmHost, backup), {
      msgApi.rootPaths(hvSessionId, vmHost, backup)
    }).map(_.payload)
  }

  override def browse(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], path: String)(implicit subsetSpec: SubsetSpec[VmFile]) = {
    // The fetch is given a limit derived from subsetSpec, and the Boolean it returns decides
    // whether the listing is cached.
    getOrElseUpdateWithOverflow(DbCachingBridge.Table.BrowseCache, hvSessionId, DbCachingBridge.key(vmHost, backup, path),
      msgApi.browse(hvSessionId, vmHost, backup, path, FlrMessagingApi.browseLimit(subsetSpec)))
  }

  override def search(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], pattern: String, path: Option[String])(implicit subsetSpec: SubsetSpec[VmFile]) = {
    // A None path adds an empty trailing part, so the key becomes host|backup|pattern|.
    getOrElseUpdateWithOverflow(DbCachingBridge.Table.SearchCache, hvSessionId, DbCachingBridge.key(vmHost, backup, pattern, path),
      msgApi.search(hvSessionId, vmHost, backup, pattern, path, FlrMessagingApi.searchLimit(subsetSpec)))
  }
}
