/*
 * Implements FlrApi by forwarding each call to a FlrMessagingApi and adapting the result. Calls
 * that return lists map the messaging result through wrap, so the caller's implicit SubsetSpec
 * filters, sorts and pages the full list on this side. Browse and search also send the messaging
 * layer a limit taken from that spec, and they copy the overflow flag it returns onto the wrapper.
 * The access token and execution context come from the mixed-in traits.
 */
package com.emc.brsue.raven.flrapi

import java.util.Date

import com.emc.brsue.raven.flrapi.messaging.FlrMessagingApi
import com.emc.brsue.raven.rest.{ResultWrapper, SubsetSpec}

import scala.xml.NodeSeq

trait FlrApiMessagingBridge extends FlrApi with HasAccessToken with FlrExecutionContext {

  /**
   * This is a def, so every reference builds a new FlrMessagingApi instead of reusing one
   * instance.
   */
  def msgApi = new FlrMessagingApi

  // applies the requested subset (filter, sort, paging) to a full result list
  def wrap[A](a: Traversable[A])(implicit subsetSpec: SubsetSpec[A]): ResultWrapper[A] = {
    subsetSpec.listSubset.subset(a)
  }

  override def setProxy(proxy: String) = {
    msgApi setProxy proxy
  }

  override def proxy = {
    msgApi.proxy
  }

  override def authorizeAccess(samlToken: NodeSeq) = {
    msgApi.authorizeAccess(samlToken)
  }

  override def releaseAccess() = {
    msgApi.releaseAccess()
  }

  override def openHypervisorSession(hvHost: String) = {
    msgApi.openHypervisorSession(hvHost)
  }

  override def closeHypervisorSession(hvSessionId: HvSessionId) = {
    msgApi.closeHypervisorSession(hvSessionId)
  }

  override def hypervisors()(implicit subsetSpec: SubsetSpec[Hypervisor]) = {
    // The messaging call gets no filtering, so the spec is applied to everything it returns.
    msgApi.hypervisors() map (a => wrap(a))
  }

  override def vmsProtected(hvSessionId: HvSessionId)(implicit subsetSpec: SubsetSpec[VirtualMachine]) = {
    msgApi.vmsProtected(hvSessionId) map (a => wrap(a))
  }

  override def vmsRunning(hvSessionId: HvSessionId)(implicit subsetSpec: SubsetSpec[VirtualMachine]) = {
    msgApi.vmsRunning(hvSessionId) map (a => wrap(a))
  }

  override def backups(hvSessionId: HvSessionId, vmHost: String, startTime: Option[Date], endTime: Option[Date])
                      (implicit subsetSpec: SubsetSpec[VmBackup]) = {
    msgApi.backups(hvSessionId, vmHost, startTime, endTime) map (a => wrap(a))
  }

  /**
   * Root paths are passed back exactly as the messaging layer returns them, with no subset
   * applied.
   */
  override def rootPaths(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date]) = {
    msgApi.rootPaths(hvSessionId, vmHost, backup)
  }

  override def browse(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], path: String)
                     (implicit subsetSpec: SubsetSpec[VmFile]) = {

    // The limit from the spec bounds how many entries the messaging side returns. The overflow
    // flag returned with them then replaces whatever overflow value wrap produced.
    msgApi.browse(hvSessionId, vmHost, backup, path, FlrMessagingApi.browseLimit(subsetSpec)) map {
      case (result, overflow) => wrap(result) copy (overflow = overflow)
    }
  }

  override def search(hvSessionId: HvSessionId, vmHost: String, backup: Option[Date], pattern: String, path: Option[String])
                     (implicit subsetSpec: SubsetSpec[VmFile]) = {

    // Follows the browse pattern but takes its limit from searchLimit.
    msgApi.search(hvSessionId, vmHost, backup, pattern, path, FlrMessagingApi.searchLimit(subsetSpec)) map {
      case (result, overflow) => wrap(result) copy (overflow = overflow)
    }
  }

  override def recover(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String], targetVmHost: String,
                       targetPath: String) = {

    // Recovery results are passed through unchanged. These calls require a concrete backup date,
    // while browsing takes an optional one.
    msgApi.recover(hvSessionId, vmHost, backup, paths, targetVmHost, targetPath)
  }

  override def recoverLinks(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]) = {
    msgApi.recoverLinks(hvSessionId, vmHost, backup, paths)
  }

  override def recoverLinksPacked(hvSessionId: HvSessionId, vmHost: String, backup: Date, paths: List[String]) = {
    msgApi.recoverLinksPacked(hvSessionId, vmHost, backup, paths)
  }

  override def cancelRecover(hvSessionId: HvSessionId, recoverId: String) = {
    msgApi.cancelRecover(hvSessionId, recoverId)
  }
}
