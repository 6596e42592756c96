/*
 * Declares the asynchronous FLR client contract: proxy settings, SAML login that yields an access
 * token, hypervisor sessions, listing protected and running VMs and their backups, browsing and
 * searching backup contents, and recovery. Most calls need an HvSessionId from
 * openHypervisorSession, and list calls take an implicit SubsetSpec for filtering and paging. The
 * final helpers vmRunning and vmBackup combine a filtered list call with rootPaths. The companion
 * builds implementations bound to an access token, choosing a caching or direct bridge once when
 * the object initialises.
 */
package com.emc.brsue.raven.flrapi

import java.util.Date

import com.emc.brsue.raven.flrapi.db.DbCachingBridge
import com.emc.brsue.raven.json.JsonFormats._
import com.emc.brsue.raven.messaging.Messaging._
import com.emc.brsue.raven.rest.{ ResultWrapper, Filter, FilterOp, SubsetSpec }

import scala.concurrent.Future
import scala.xml.NodeSeq

trait FlrApi {
  /** Get proxy used by the server. */
  def proxy: Future[Option[String]]

  /** Specify proxy to be used by the server. */
  def setProxy(proxy: String): Future[String]

  /** Authorize with SAML token; returns access token used in subsequent calls. */
  def authorizeAccess(samlToken: NodeSeq): Future[AccessToken]

  /** Logout. */
  def releaseAccess(): Future[Unit]

  /** List all registered hypervisors. */
  def hypervisors()(implicit subsetSpec: SubsetSpec[Hypervisor]): Future[ResultWrapper[Hypervisor]]

  /** Open session on specified hypervisor. */
  def openHypervisorSession(hypervisor: Hypervisor): Future[HvSessionId] =
    // Delegates to the host-string overload, so implementations only have to supply that one.
    openHypervisorSession(hypervisor.hvHost)

  def openHypervisorSession(hvHost: String): Future[HvSessionId]

  def closeHypervisorSession(hvSessionId: HvSessionId): Future[Unit]

  /** List protected vms on specified hypervisor. */
  def vmsProtected(hvSessionId: HvSessionId)(
    implicit
    subsetSpec: SubsetSpec[VirtualMachine]): Future[ResultWrapper[VirtualMachine]]

  /** List running vms on specified hypervisor. */
  def vmsRunning(hvSessionId: HvSessionId)(
    implicit
    subsetSpec: SubsetSpec[VirtualMachine]): Future[ResultWrapper[VirtualMachine]]

  /** List all FLR backups for specified vm. */
  def backups(hvSessionId: HvSessionId, vmHost: String, startTime: Option[Date], endTime: Option[Date])(
    implicit
    subsetSpec: SubsetSpec[VmBackup]): Future[ResultWrapper[VmBackup]]

  /**
   * vmRunning calls this with None for the live VM and vmBackup with Some(date) for a backup; the
   * result fills the rootPaths field of the returned item.
   */
  def rootPaths(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date]): Future[Traversable[String]]

  /** Find the running vm by host and attach its root paths. */
  final def vmRunning(hvSessionId: HvSessionId, vmHost: String): Future[Option[VirtualMachine]] = {
    // An exact match on vmHost with limit 1 keeps at most the first running VM with that host; the
    // implicit spec below is what vmsRunning picks up.
    val filter = Filter("vmHost", (_: VirtualMachine).vmHost, FilterOp.eq, vmHost)
    implicit val subsetSpec: SubsetSpec[VirtualMachine] = SubsetSpec(filter = filter :: Nil, limit = 1)
    // The futures run one after the other: rootPaths starts only after vmsRunning succeeds, is
    // still called when no VM matched (the result is then None), and a failure in either fails the
    // whole result.
    for {
      vm <- vmsRunning(hvSessionId)
      rp <- rootPaths(hvSessionId, vmHost, None)
    } yield vm.payload.headOption.map(_.copy(rootPaths = Some(rp.toList)))
  }

  /** Find the backup of a vm by its date and attach its root paths. */
  final def vmBackup(hvSessionId: HvSessionId, vmHost: String, backup: Date): Future[Option[VmBackup]] = {
    // Start and end both equal the backup date, narrowing the backup query to that single instant.
    val startTime = Option(backup)
    val endTime = Option(backup)
    // The filter value is the date rendered as text with the shared JSON date format, so matching
    // depends on that format.
    val filter = Filter("backup", (_: VmBackup).backup, FilterOp.eq, jsonFormats.dateFormat.format(backup))
    implicit val subsetSpec: SubsetSpec[VmBackup] = SubsetSpec(filter = filter :: Nil, limit = 1)
    for {
      bu <- backups(hvSessionId, vmHost, startTime, endTime)
      rp <- rootPaths(hvSessionId, vmHost, Some(backup))
    } yield bu.payload.headOption.map(_.copy(rootPaths = Some(rp.toList)))
  }

  /** Browse only backed up folders/files inside `path` in specified `backup`. */
  def browse(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], path: String)(
    implicit
    subsetSpec: SubsetSpec[VmFile]): Future[ResultWrapper[VmFile]]

  /** Search for folders/files inside `path` (or whole backup if `path` is not specified) with pattern `pattern`. */
  def search(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], pattern: String, path: Option[String])(
    implicit
    subsetSpec: SubsetSpec[VmFile]): Future[ResultWrapper[VmFile]]

  def recoverLinks(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]): Future[String]

  /** Create link to download selected files/folders from specified backup. */
  def recoverLinksPacked(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]): Future[String]

  def recover(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String],
    targetVmHost: String, targetPath: String): Future[String]

  def cancelRecover(hvSessionId: HvSessionId, recoverId: String): Future[Unit]
}

object FlrApi {
  /**
   * Read once when the object initialises; it fixes for the process lifetime whether new instances
   * use the caching bridge.
   */
  val dbCache = DbCachingBridge.enabled

  /**
   * Both implementations take the token implicitly and expose it as the accessToken member their
   * bridge declares.
   */
  private[flrapi] class DirectFlrApiImpl()(implicit override val accessToken: AccessToken) extends FlrApiMessagingBridge
  private[flrapi] class CachingFlrApiImpl()(implicit override val accessToken: AccessToken) extends DbCachingBridge

  /**
   * Returns the common FlrApiMessagingBridge type, so the caching variant is usable wherever the
   * direct one is.
   */
  private[flrapi] def mkApi(cache: Boolean)(accessToken: AccessToken): FlrApiMessagingBridge =
    if (cache) new CachingFlrApiImpl()(accessToken) else new DirectFlrApiImpl()(accessToken)

  /**
   * Partially applied once with the cache choice, leaving a function from token to a new instance.
   */
  private val api: AccessToken => FlrApi = mkApi(dbCache) _

  /**
   * Each call builds a fresh implementation for the given token; no instance is shared between
   * callers.
   */
  def apply()(implicit accessToken: AccessToken): FlrApi = api(accessToken)
}
