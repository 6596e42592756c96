/*
 * Publishes a Message to its route over the shared connection; the Future waits for connect,
 * completes once basicPublish returns, and fails if either step fails.
 */
package com.emc.brsue.raven.messaging.rabbitmq

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.messaging.Messaging.executionContext
import com.emc.brsue.raven.messaging.{Message, MessageSender}

import scala.concurrent.Future

object RabbitSender {
  val log = Logger(this)
}

class RabbitSender(override val route: String, val manager: RabbitConnectionManager) extends MessageSender {
  override def send(message: Message): Future[Unit] = manager.connect().map { rabbit =>
    RabbitSender.log.debug(s"RMQ sending ${message.messageType} message ${message.rendered} to $route")
    rabbit.basicPublish(route, message)
  }
}
