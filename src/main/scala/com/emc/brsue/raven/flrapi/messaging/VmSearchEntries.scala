/*
 * Defines the messages for a paged VM search: a request with pattern, optional backup date, path
 * and count, and a response carrying entries and an optional cursor. A response that has a cursor
 * builds its own follow-up request for the next page.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.Date

/**
 * Message signalling request for VM search.
 *
 */
case class VmSearchRequest(hvSessionId: String, vmHost: String, backup: Option[Date], pattern: String, path: Option[String], count: Option[Int] = None)
  extends FlrRequestMessage

object VmSearchRequest extends FlrMessageCompanion[VmSearchRequest]

/**
 * Message containing results of a VM search.
 */
case class VmSearchEntries(hvSessionId: String, vmHost: String, backup: Option[Date], pattern: String, path: Option[String], entries: List[VmSearchEntry], cursor: Option[String])
  extends FlrResponseMessage {

  def canRequestMore: Boolean = cursor.nonEmpty

  /**
   * Call only when canRequestMore holds, since cursor.get throws on None; the next page asks for
   * as many entries as this one held, e.g. 20 entries gives count Some(20).
   */
  def nextRequest() = VmSearchCursorRequest(cursor.get, Some(entries.size))
}

object VmSearchEntries extends FlrMessageCompanion[VmSearchEntries]

case class VmSearchCursorRequest(cursor: String, count: Option[Int] = None) extends FlrRequestMessage {
  // Continuation requests are sent under the message type of VmSearchRequest
  override val messageType: String = FlrMessage.messageTypeOf[VmSearchRequest]
}
