/*
 * Defines the RPC receiving side of one route: the registered partial function turns each incoming
 * Message into a Future holding the reply message.
 */
package com.emc.brsue.raven.messaging

import scala.concurrent.Future

/**
  * Receives [[Message]]s as part of a Remote Procedure Call.
  */
trait MessageRpcReceiver {
  def route: String

  /**
    * Registers a Remote Procedure Call style partial function receiver for all messages
    *
    * @param pf The partial function that will receive all messages, and provide a reply.
    *  The reply part of the function is itself a Future which contains a reply message.
    * @return A Future that completes when the partial function has been registered
    */
  def rpcRegister(pf: PartialFunction[Message, Future[Message]]): Future[Unit]
}
