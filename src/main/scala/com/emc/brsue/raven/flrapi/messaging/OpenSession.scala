/*
 * Request and acknowledgement case classes for opening and closing a session: the open pair
 * carries a host, with the ack adding a session id, while the close pair carries only a session
 * id.
 */
package com.emc.brsue.raven.flrapi.messaging

case class OpenSessionRequest(hvHost : String) extends FlrRequestMessage
object OpenSessionRequest extends FlrMessageCompanion[OpenSessionRequest] {
}

case class OpenSessionAck(hvHost : String, hvSessionId : String) extends FlrResponseMessage
object OpenSessionAck extends FlrMessageCompanion[OpenSessionAck]

case class CloseSessionRequest(hvSessionId : String) extends FlrRequestMessage
object CloseSessionRequest extends FlrMessageCompanion[CloseSessionRequest]

case class CloseSessionAck(hvSessionId : String) extends FlrResponseMessage
object CloseSessionAck extends FlrMessageCompanion[CloseSessionAck]
