/*
 * Declares the two sending contracts a backend supplies: RPC senders whose Future yields the reply
 * Message, and fire-and-forget senders whose Future completes without a value.
 */
package com.emc.brsue.raven.messaging

import scala.concurrent.Future

/**
  * Sends [[Message]]s as part of a Remote Procedure Call.
  */
trait MessageRpcSender {
  val route: String
  val replyRoute: Option[String]
  val awaitReply: Boolean

  /**
    * Sends a [[Message]] using Remote Procedure Call semantics
    *
    * @param message The message to send
    * @return A future that will complete with the reply message from the receiving party
    */
  def rpcSend(message: Message): Future[Message]
}

/**
  * Sends [[Message]]s (fire-and-forget style).
  */
trait MessageSender {
  def route: String

  def send(message: Message): Future[Unit]
}
