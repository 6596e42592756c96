/*
 * Wraps each file-level recovery operation as a typed request sent with the inherited send,
 * turning the matching reply into a Scala value inside a Future. The companion object holds
 * page-size defaults taken from configuration and works out how many entries to fetch so a
 * requested page fits in one result. Session-based calls need an HvSessionId from
 * openHypervisorSession, which later requests carry. Recovery calls also register the new recovery
 * with RecoveryMonitor, which cancelRecover later updates.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.{Date, UUID}

import com.emc.brsue.raven.conf._
import com.emc.brsue.raven.flrapi._
import com.emc.brsue.raven.rest.SubsetSpec

import scala.concurrent.Future
import scala.xml.NodeSeq

object FlrMessagingApi {
  /**
   * Read once, when the object is first initialised.
   */
  val browseFileDefaultLimit: Int = int("flrapi.messaging.browseFileDefaultLimit")

  val searchFileDefaultLimit: Int = int("flrapi.messaging.searchFileDefaultLimit")

  /**
   * Fetches everything from the first entry through the end of the requested page, never fewer
   * than the default. With a default of 100: start 50 and limit 20 give max(100, 70) = 100, while
   * start 200 and limit 0 (no limit) give max(100, 300) = 300.
   */
  def browseLimit(subsetSpec: SubsetSpec[VmFile]): Int =
    scala.math.max(browseFileDefaultLimit, subsetSpec.start + (if (subsetSpec.limit > 0) subsetSpec.limit.toInt else browseFileDefaultLimit))


  /**
   * Same calculation as browseLimit, using the search default.
   */
  def searchLimit(subsetSpec: SubsetSpec[VmFile]): Int =
    scala.math.max(searchFileDefaultLimit, subsetSpec.start + (if (subsetSpec.limit > 0) subsetSpec.limit.toInt else searchFileDefaultLimit))
}

class FlrMessagingApi(implicit override val accessToken: AccessToken)
  extends FlrMessaging with HasAccessToken with FlrExecutionContext {
  import FlrMessagingApi._

  def setProxy(proxy: String) =
    send(new NmmraProxy(proxy)) {
      // Yields null when the ack carries no proxy.
      case NmmraProxyAck(ack) => ack.proxy.orNull
    }

  def proxy: Future[Option[String]] =
    send(new NmmraProxyRequest) {
      // Unlike setProxy, a null or empty proxy string becomes None here.
      case NmmraProxyAck(ack) => ack.proxy.filter(s => s != null && s != "")
    }

  def authorizeAccess(samlToken: NodeSeq) =
    // The SAML assertion is sent as its serialised XML text.
    send(new AccessTokenRequest(samlToken.toString())) {
      case AccessTokenResponse(r) => new AccessToken(r.accessToken)
      // An adapter error becomes AuthorizationFailedException; a missing reason leaves the message
      // ending in " - ".
      case NetworkerAdapterError(e) => throw new AuthorizationFailedException(e.error + " - " + e.reason.getOrElse(""))
    }

  def releaseAccess() =
    send(AccessTokenRelease(accessToken)) {
      case AccessTokenReleaseAck(_) => ()
    }

  def hypervisors(): Future[List[Hypervisor]] =
    send(new HypervisorsRequest()) {
      case Hypervisors(h) => h.hypervisors.map(Hypervisor(_))
    }


  def openHypervisorSession(hvHost: String): Future[HvSessionId] =
    send(new OpenSessionRequest(hvHost)) {
      // Keeps the host next to the adapter's session id, since later calls take the pair.
      case OpenSessionAck(s) => HvSessionId(hvHost, s.hvSessionId)
    }

  def closeHypervisorSession(hvSessionId: HvSessionId) =
    send(new CloseSessionRequest(hvSessionId.sessionId)) {
      case CloseSessionAck(_) => ()
    }

  def vmsProtected(hvSessionId: HvSessionId): Future[List[VirtualMachine]] =
    send(new VmsProtectedRequest(hvSessionId.sessionId)) {
      case VirtualMachines(vms) => vms.instances
    }

  def vmsRunning(hvSessionId: HvSessionId): Future[List[VirtualMachine]] =
    send(new VmsRunningRequest(hvSessionId.sessionId)) {
      case VirtualMachines(vms) => vms.instances
    }

  def backups(hvSessionId: HvSessionId, vmHost: String, startTime: Option[Date], endTime: Option[Date]): Future[List[VmBackup]] = {
    send(new VmBackupsRequest(hvSessionId.sessionId, vmHost, startTime, endTime)) {
      case VmBackups(b) => b.instances
    }
  }

  def rootPaths(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date]): Future[Traversable[String]] = {
    send(new VmDetailsRequest(hvSessionId.sessionId, vmHost, backup)) {
      case VmDetails(d) => d.paths
    }
  }

  def browse(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], path: String,
             limit: Int = browseFileDefaultLimit): Future[(List[VmFile], Boolean)] = {
    // The limit is always sent, so the default applies when the caller gives none.
    send(new VmBrowseRequest(hvSessionId.sessionId, vmHost, backup, path, Some(limit))) {
      // Entries are resolved against the browsed path; the Boolean tells whether more entries can
      // be requested.
      case VmBrowseEntries(e) => (e.entries.map(_.toVmFile(path)), e.canRequestMore)
    }
  }

  def search(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], pattern: String, path: Option[String],
             limit: Int = searchFileDefaultLimit): Future[(List[VmFile], Boolean)] = {

    send(new VmSearchRequest(hvSessionId.sessionId, vmHost, backup, pattern, path, Some(limit))) {
      // Unlike browse, entries are converted without a base path.
      case VmSearchEntries(e) => (e.entries.map(_.toVmFile), e.canRequestMore)
    }
  }

  def recoverLinks(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]): Future[String] = {

    // With awaitReply off, the handler matches the request type carrying a correlation id, and
    // that id becomes the recovery id.
    send(new RecoverLinksRequest(hvSessionId.sessionId, vmHost, backup, paths, pack = false), Some(RecoverMessageMonitor.route), awaitReply = false) {

      case message if message.messageType == RecoverLinksRequest.messageType && message.correlationId.nonEmpty =>
        val recoveryId = message.correlationId.get
        // Registration happens only once an id exists, so the monitor can track the recovery in
        // URL mode.
        RecoveryMonitor().start(RecoveryStatus(recoveryId, hvSessionId, vmHost, backup, paths, RecoveryMode.urls))
        recoveryId
    }

  }

  def recoverLinksPacked(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]): Future[String] = {

    // Same flow as recoverLinks, but with pack set and the recovery tracked in packed-URL mode.
    send(new RecoverLinksRequest(hvSessionId.sessionId, vmHost, backup, paths, pack = true), Some(RecoverMessageMonitor.route), awaitReply = false) {

      case message if message.messageType == RecoverLinksRequest.messageType && message.correlationId.nonEmpty =>
        val recoveryId = message.correlationId.get
        RecoveryMonitor().start(RecoveryStatus(recoveryId, hvSessionId, vmHost, backup, paths, RecoveryMode.packedUrl))
        recoveryId
    }

  }

  def recover(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String],
              targetVmHost: String, targetPath: String): Future[String] = {

    // A fresh random UUID goes with every request.
    send(new RecoverFilesRequest(hvSessionId.sessionId, UUID.randomUUID().toString,
      vmHost, backup, paths, targetVmHost, targetPath), Some(RecoverMessageMonitor.route)) {

      case message@RecoverFilesAck(r) if message.correlationId.nonEmpty =>
        RecoveryMonitor().start(RecoveryStatus(r.recoverId, hvSessionId, vmHost, backup, paths, targetVmHost, targetPath))
        // The returned id comes from the ack, not from the UUID sent.
        r.recoverId
    }

  }

  def cancelRecover(hvSessionId: HvSessionId, recoverId: String): Future[Unit] = {

    send(new RecoverCancelRequest(hvSessionId.sessionId, recoverId)) {

      case RecoverCancelAck(r) =>
        // The monitor entry is cancelled using the id echoed in the ack.
        RecoveryMonitor().cancel(r.recoverId)
        ()
    }

  }
}
