/*
 * Recover-cancel request and acknowledgement message types, both carrying the same hvSessionId and
 * recoverId fields and each with an FlrMessageCompanion object.
 */
package com.emc.brsue.raven.flrapi.messaging

case class RecoverCancelAck(hvSessionId: String, recoverId: String) extends FlrResponseMessage

object RecoverCancelAck extends FlrMessageCompanion[RecoverCancelAck]

case class RecoverCancelRequest(hvSessionId: String, recoverId: String) extends FlrRequestMessage

object RecoverCancelRequest extends FlrMessageCompanion[RecoverCancelRequest]
