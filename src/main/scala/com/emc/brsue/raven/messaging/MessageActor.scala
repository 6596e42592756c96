/*
 * Two actors pass every Message they receive to a sender: one forwards without replying, the other
 * sends each reply, or the failure, back to whoever asked. Anything else is logged as a warning and
 * dropped.
 */
package com.emc.brsue.raven.messaging

import akka.actor.{Actor, Props}
import akka.pattern.pipe

object MessageActor {
  val log = com.emc.brsue.raven.log.Logger(this)

  def props(dest: MessageSender) = {
    Props(new MessageActor(dest))
  }
}

class MessageActor(dest: MessageSender) extends Actor {
  import MessageActor._
  import Messaging._

  override def receive = {
    case msg: Message =>
      dest.send(msg)

    case msg => log.warn(s"Unexpected message $msg from $sender")
  }
}

object MessageRpcActor {
  val log = com.emc.brsue.raven.log.Logger(this)

  def props(dest: MessageRpcSender) = {
    Props(new MessageRpcActor(dest))
  }
}

class MessageRpcActor(dest: MessageRpcSender) extends Actor {
  import MessageRpcActor._
  import Messaging._

  override def receive = {
    case msg: Message =>
      // capture the sender now; it is no longer valid when the future completes
      val rxTo = sender
      // A failed rpc call reaches the asker as akka.actor.Status.Failure, which fails an ask.
      dest.rpcSend(msg) pipeTo rxTo

    case msg => log.warn(s"Unexpected message $msg from $sender")
  }
}
