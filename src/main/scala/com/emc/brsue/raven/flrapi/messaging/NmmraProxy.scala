/*
 * Message types for an NmmraProxy exchange, each paired with an FlrMessageCompanion object.
 */
package com.emc.brsue.raven.flrapi.messaging

case class NmmraProxy(proxy: String) extends FlrRequestMessage

object NmmraProxy extends FlrMessageCompanion[NmmraProxy]

/**
 * The proxy is an Option, so an acknowledgement may carry no proxy value.
 */
case class NmmraProxyAck(proxy: Option[String]) extends FlrResponseMessage

object NmmraProxyAck extends FlrMessageCompanion[NmmraProxyAck]

case class NmmraProxyRequest() extends FlrRequestMessage

object NmmraProxyRequest extends FlrMessageCompanion[NmmraProxyRequest]
