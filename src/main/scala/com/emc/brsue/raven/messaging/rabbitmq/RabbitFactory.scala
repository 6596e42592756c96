/*
 * Builds RabbitMQ-backed senders and receivers, which all share the one connection manager each
 * factory instance creates and starts connecting in its constructor.
 */
package com.emc.brsue.raven.messaging.rabbitmq

import com.emc.brsue.raven.conf.{ConfigLike, config}
import com.emc.brsue.raven.messaging.MessagingFactory

object RabbitFactory {
  /**
   * Read once, on first access to the companion, and shared by the manager of every factory.
   */
  val cfg: ConfigLike = config("rabbitmq")
  val info = RabbitConnectionInfo(cfg.string("host"), cfg.int("port"), cfg.string("virtualHost"),
    cfg.string("exchange"), cfg.string("exchangeType"), cfg.boolean("exchangeDurable"))
}

class RabbitFactory extends MessagingFactory {
  protected def newManager: RabbitConnectionManager = new RabbitConnectionManager(RabbitFactory.info)
  val manager: RabbitConnectionManager = newManager
  // Connects eagerly and discards the result; senders and receivers still call connect before use,
  // so they don't depend on this call having finished.
  manager.connect()

  override def messageSender(route: String): RabbitSender = new RabbitSender(route, manager)

  override def messageRpcSender(route: String, replyRoute: Option[String], awaitReply: Boolean): RabbitRpcSender = new RabbitRpcSender(route, replyRoute, awaitReply, manager)

  override def messageReceiver(route: String): RabbitReceiver = new RabbitReceiver(route, manager)

  override def messageRpcReceiver(route: String): RabbitRpcReceiver = new RabbitRpcReceiver(route, manager)
}
