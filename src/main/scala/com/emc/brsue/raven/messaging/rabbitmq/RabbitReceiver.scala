/*
 * Consumes a route's RabbitMQ queue with a partial function once the shared connection is ready,
 * and registers again whenever that connection shuts down.
 */
package com.emc.brsue.raven.messaging.rabbitmq

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.messaging.Messaging.executionContext
import com.emc.brsue.raven.messaging.{Message, MessageReceiver}
import com.rabbitmq.client.ShutdownSignalException

import scala.concurrent.Future

object RabbitReceiver {
  val log = Logger(this)
}

class RabbitReceiver(override val route: String, val manager: RabbitConnectionManager) extends MessageReceiver {
  override def register(pf: PartialFunction[Message, Unit]): Future[Unit] = manager.connect().map { rabbit =>
    RabbitReceiver.log.debug(s"RMQ registering receiver on $route")
    // The hook is set before consuming, so a shutdown during setup still triggers re-registration;
    // the Future from the repeated register is never awaited.
    rabbit.onShutdown { cause: ShutdownSignalException =>
      RabbitReceiver.log.warn(s"RMQ shutdown triggering re-register of Receiver on $route", cause)
      this.register(pf)
    }
    val q = rabbit.queueForRoute(route)
    rabbit.basicConsume(q)(pf)
  }
}
