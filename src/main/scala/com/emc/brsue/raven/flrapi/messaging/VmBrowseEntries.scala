/*
 * Defines the messages for paging through a VM's file listing: a browse request returns entries
 * and an optional cursor, and a cursor request, sent under the browse request's message type,
 * fetches the next page.
 */
package com.emc.brsue.raven.flrapi.messaging
import java.util.Date

case class VmBrowseRequest(hvSessionId: String, vmHost: String, backup: Option[Date], path: String, count: Option[Int] = None)
   extends FlrRequestMessage
object VmBrowseRequest extends FlrMessageCompanion[VmBrowseRequest]

case class VmBrowseEntries(hvSessionId: String, vmHost: String, backup: Option[Date],
  path: String, entries: List[VmBrowseEntry], cursor: Option[String])
  extends FlrResponseMessage {
  def canRequestMore = cursor.nonEmpty
  /**
   * Calls cursor.get, so it is valid only when canRequestMore is true; it asks for a page the size
   * of this one, e.g. 50 entries gives Some(50).
   */
  def nextRequest() = {
    VmBrowseCursorRequest(cursor.get, Some(entries.size))
  }
}
object VmBrowseEntries extends FlrMessageCompanion[VmBrowseEntries]

case class VmBrowseCursorRequest(cursor: String, count: Option[Int] = None)
    extends FlrRequestMessage{
  // sent under the message type of VmBrowseRequest
  override val messageType = FlrMessage.messageTypeOf[VmBrowseRequest]
}
