/*
 * Wraps a RabbitMQ client connection and channel tied to one exchange. It turns Message values
 * into AMQP properties and back, declares server-named queues, publishes by routing key and
 * registers consumers that pass messages to a partial function. Building a RabbitMQConnection runs
 * init, so construction either connects and declares the exchange or throws.
 * RabbitConnectionManager keeps the single current connection behind a read-write lock. Its
 * connect method replaces a dead connection and, if that fails, keeps retrying after the
 * configured timeout until its future completes with a live connection.
 */
package com.emc.brsue.raven
package messaging
package rabbitmq

import java.util.concurrent.locks.ReentrantReadWriteLock

import com.emc.brsue.raven.log.Logger
import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client._

import scala.concurrent.{Future, Promise}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Exchange settings default to a durable topic exchange.
 */
case class RabbitConnectionInfo(host: String,
                                port: Int,
                                virtualHost: String,
                                exchange: String,
                                exchangeType: String = "topic",
                                exchangeDurable: Boolean = true) {
  override def toString =
    s"RabbitMQ at $host:$port, virtualhost $virtualHost, exchange $exchange (type=$exchangeType, ${if (exchangeDurable) "durable" else "non-durable"})"
}

object RabbitConnection {
  val log = Logger(this)
}
trait RabbitConnection {

  def manager: RabbitConnectionManager
  def connectInfo = manager.connectInfo
  def connectionFactory: ConnectionFactory
  def connection: Connection
  def channel: Channel

  /**
   * Both the connection and the channel must be open.
   */
  def isConnected = connection.isOpen && channel.isOpen

  /**
   * Closes the channel before its connection, and the connection even when the channel was
   * already closed; any exception is captured in the returned Try instead of being thrown.
   */
  def close() = Try {
    try { if (channel != null) channel.close() }
    finally { if (connection != null) connection.close() }
  }
  /**
   * The factory must get its host, port and virtual host before channel is first read, because
   * with lazy members, as in RabbitMQConnection, that first read opens the connection.
   */
  protected def init() = {
    import RabbitConnection.log
    log.info(s"Connecting to $connectInfo")
    connectionFactory.setHost(connectInfo.host)
    connectionFactory.setPort(connectInfo.port)
    connectionFactory.setVirtualHost(connectInfo.virtualHost)
    channel.exchangeDeclare(connectInfo.exchange, connectInfo.exchangeType, connectInfo.exchangeDurable)
    if (!isConnected) throw new Exception(s"Unknown failure connecting to $connectInfo")
  }

  /**
   * The listener is attached to the connection, so it fires on connection shutdown, not on
   * channel-only closes.
   */
  def onShutdown(f: ShutdownSignalException => Unit) = connection.addShutdownListener(new ShutdownListener {
    override def shutdownCompleted(cause: ShutdownSignalException) = {
      RabbitConnection.log.debug("RMQ onShutdown", cause)
      f(cause)
    }
  })

  import RabbitConnection.log

  /**
   * Timestamp, reply-to and correlation id are set only when the message has them.
   */
  def props(message: Message): BasicProperties = {
    val b = new BasicProperties().builder().`type`(message.messageType).contentType("application/json").contentEncoding("UTF-8")
    message.timeStamp.foreach(b.timestamp)
    message.replyTo.foreach(b.replyTo)
    message.correlationId.foreach(b.correlationId)
    b.build
  }

  /**
   * Option turns absent (null) AMQP properties into None, and Try captures any exception from
   * building the Message.
   */
  def message(body: Array[Byte], props: BasicProperties) = Try {
    Message(body, props.getType).copy(
      timeStamp = Option(props.getTimestamp),
      replyTo = Option(props.getReplyTo),
      correlationId = Option(props.getCorrelationId)
    )
  }

  /**
   * queueDeclare with no arguments creates a queue with a server-chosen name, which is then bound
   * to the exchange under the given route.
   */
  def queueForRoute(route: String) = {
    val q = channel.queueDeclare().getQueue
    channel.queueBind(q, connectInfo.exchange, route)
    log.debug(s"Bound queue $q for route $route")
    q
  }

  /**
   * Binding the queue under its own name means publishing with that name as route reaches only
   * this queue, which suits reply-to addresses.
   */
  def transientQueue() = {
    val q = channel.queueDeclare().getQueue
    channel.queueBind(q, connectInfo.exchange, q)
    log.debug(s"Bound transient queue $q")
    q
  }

  def basicPublish(route: String, message: Message): Unit = {
    channel.basicPublish(connectInfo.exchange, route, props(message), message.bytes)
  }

  /**
   * Auto-ack is always off; with ack true, every delivery is acknowledged: a handled message in
   * finally even when the handler throws, and one that fails to parse or that pf skips at once.
   * With cancel true, the consumer stops after the first message it handles.
   */
  def basicConsume(queue: String, ack: Boolean = true, cancel: Boolean = false)(pf: PartialFunction[Message, Unit]) = channel.basicConsume(queue, false, new DefaultConsumer(channel) {
    log.debug(s"Registering consumer on queue $queue")
    override def handleDelivery(tag: String, env: Envelope, props: BasicProperties, body: Array[Byte]) = {
      message(body, props) match {
        case Success(msg) if pf.isDefinedAt(msg) =>
          try {
            pf(msg)
          } catch {
            case NonFatal(e) => log.warn(s"Message handler failure for message type ${props.getType} on $queue", e)
          } finally {
            if (ack) getChannel.basicAck(env.getDeliveryTag, false)
            if (cancel) getChannel.basicCancel(tag)
          }
        case Failure(e) =>
          log.warn(s"Error parsing message type ${props.getType} on $queue", e)
          if (ack) getChannel.basicAck(env.getDeliveryTag, false)
        case _ =>
          log.debug(s"Skipping message type ${props.getType} on $queue")
          if (ack) getChannel.basicAck(env.getDeliveryTag, false)
      }
    }
  })

}

class RabbitMQConnection(override val manager: RabbitConnectionManager) extends RabbitConnection {

  override lazy val connectionFactory = new ConnectionFactory()
  override lazy val connection = connectionFactory.newConnection()
  override lazy val channel = connection.createChannel()

  // Running init in the constructor forces the lazy channel and connection, so a failure surfaces
  // as a constructor exception that connect catches; what init had opened is closed first.
  try init() catch { case NonFatal(e) => close(); throw e }
}

class RabbitConnectionManager(val connectInfo: RabbitConnectionInfo) {
  import Messaging._
  val reconnectTimeout = conf.duration("rabbitmq.reconnectTimeout")
  protected var connection: RabbitConnection = null
  protected val lock = new ReentrantReadWriteLock

  protected def newConnection: RabbitConnection = new RabbitMQConnection(this)

  /**
   * Only the reference is read under the lock; a null connection gives None and so false.
   */
  def isConnected = Option {
    lock.readLock().lock()
    try {
      connection
    } finally {
      lock.readLock().unlock()
    }
  } exists (_.isConnected)

  def connect(): Future[RabbitConnection] = {
    val promise = Promise[RabbitConnection]()
    lock.readLock().lock()
    try {
      if (!isConnected) {
        // A read lock cannot be upgraded, so it is released before the write lock is taken. The
        // read lock is taken again while the write lock is held, so the outer finally still has
        // one to release.
        lock.readLock().unlock()
        lock.writeLock().lock()
        lock.readLock().lock() // lock cascade - downgrade to read lock
        try {
          // Another caller may have replaced it while this one waited for the write lock; otherwise
          // the old connection is closed before it is replaced.
          if (!isConnected) {
            if (connection != null) connection.close()
            connection = null
            connection = newConnection
          }
        } catch {
          case NonFatal(t) =>
            if (connection != null) connection.close()
            connection = null
            RabbitConnection.log.warn(s"Could not connect to $connectInfo - retry in $reconnectTimeout", t)
        } finally {
          lock.writeLock().unlock()
        }
      }
      if (isConnected) {
        promise.complete(Try(connection))
      } else {
        // After a failure, connect runs again after the timeout, and this promise takes that
        // attempt's result.
        Messaging.actorSystem.scheduler.scheduleOnce(reconnectTimeout) {
          promise.completeWith(connect())
        }
      }
    } finally {
      lock.readLock().unlock()
    }
    promise.future
  }

}
