/*
 * Request message that carries only an hvSessionId, with a companion built on FlrMessageCompanion.
 */
package com.emc.brsue.raven.flrapi.messaging

case class VmsRunningRequest(hvSessionId: String) extends FlrRequestMessage

object VmsRunningRequest extends FlrMessageCompanion[VmsRunningRequest]
