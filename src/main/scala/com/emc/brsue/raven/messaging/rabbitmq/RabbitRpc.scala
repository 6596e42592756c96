/*
 * Carries request/reply calls over RabbitMQ. The sender connects through the manager and builds a
 * fresh RPCClient for each call. That client stamps the request with a new correlation id and a
 * replyTo string. When a reply is awaited, it registers a consumer on the reply queue before
 * publishing, and a matching reply completes the returned future. The receiver wraps a handler so
 * that each answer goes back, under the request's correlation id, to the route parsed out of
 * replyTo.
 */
package com.emc.brsue.raven.messaging.rabbitmq

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.messaging.{Message, MessageRpcReceiver, MessageRpcSender, Messaging}

import java.util.UUID

import net.liftweb.json.JsonAST.JString

import scala.concurrent.{Future, Promise, TimeoutException}
import scala.util.Try
import scala.util.control.NonFatal

/**
  * Sender side of RPC over RabbitMQ
  *
  * Destination for requests is specified by the route
  * Destination for replies can be specified and if not given a temp queue will be used
  *
  * @param route destination for messages (e.g. rpc.requests)
  * @param replyRoute optional specific destination (route) for RPC response (else a temp queue)
  * @param awaitReply should sender subscribe for acks, or fire and forget
  * @param manager connection manager
  */
class RabbitRpcSender(val route: String, val replyRoute: Option[String], val awaitReply: Boolean, val manager: RabbitConnectionManager)
  extends MessageRpcSender {
  import com.emc.brsue.raven.messaging.Messaging.executionContext

  /**
   * Each call makes a new client, so every request gets its own correlation id and reply consumer.
   */
  protected def rpcClient(rabbit: RabbitConnection, destQueue: String) = new RabbitRpcSender.RPCClient(rabbit, destQueue, replyRoute, awaitReply)

  override def rpcSend(message: Message): Future[Message] = {
    // A failed connect fails the returned future through flatMap, and nothing is sent.
    manager.connect() flatMap {
      rabbit => rpcClient(rabbit, route) send message
    }
  }
}

object RabbitRpc {
  // RabbitMQ's "convention" for when a reply to exchange is not the default (empty string, i.e. direct to ReplyTo queue)
  def replyTo(exchangeType: String, exchange: String, route: String) = s"$exchangeType://$exchange/$route"
  val ReplyToExtractor = "[^:/]*://([^/]+)/(.*)".r
}

/**
  * Sender/client side of an RPC conversation using RabbitMQ
  *
  */
object RabbitRpcSender {
  val log = Logger(this)

  class RPCClient(rabbit: RabbitConnection, route: String, replyRoute: Option[String], awaitReply: Boolean) {
    import Messaging._

    /**
     * Fixed for the life of this client; only replies carrying this id complete its promise.
     */
    val correlationId = UUID.randomUUID().toString
    /**
     * With no explicit reply route, replies go to the connection's transient queue.
     */
    val rpcReplyRoute = replyRoute getOrElse rabbit.transientQueue

    /**
      * Send an RPC request, optionally awaiting the reply
      *
      * When awaiting the reply, a consumer on the reply queue is registered first.
      * After that the actual request message is sent
      * The reply comes in on the thread of the 'rpcReceiver' consumer and completes the returned future
      *
      * TODO: Consider ability to 'bail out' if send fails. Perhaps a custom Rabbit MessageConsumer that has additional "sendComplete" method
      *
      * @param message - message to send as RPC request
      * @return Future containing the RPC response message
      */
    def send(message: Message): Future[Message] = {
      val responsePromise = Promise[Message]()
      val replyTo = RabbitRpc.replyTo(rabbit.connectInfo.exchangeType, rabbit.connectInfo.exchange, rpcReplyRoute)

      if (awaitReply) {
        // define queue & listener to receive the reply (if caller is waiting for it), before sending the rpc request
        val rpcReplyQueue = replyRoute.map(rabbit.queueForRoute).getOrElse(rpcReplyRoute)
        // this will ensure responses don't back up in the queue should this listener be abandoned
        var responseTimeout: akka.actor.Cancellable = null

        val rpcReceiverTag = rabbit.basicConsume(rpcReplyQueue, cancel = true) {
          // Messages with another or no correlation id fall to basicConsume's skip branch, so they
          // neither count as handled nor cancel this consumer.
          case m: Message if m.correlationId.exists(correlationId == _) =>
            RabbitRpcSender.log.debug(s"RPC consumer got ${m.messageType} on $rpcReplyRoute/$rpcReplyQueue ${m.rendered}")
            // complete delivers the result to the original caller
            responsePromise tryComplete Try(m)
            // and further responses can be dumped, if this handler was registered with a timer
            if (responseTimeout != null) {
              responseTimeout.cancel()
            }
        }

        // After rpcResponseTimeout a caller still waiting gets a TimeoutException, and the reply
        // consumer is cancelled if the connection is still up; Try swallows any cancel error.
        responseTimeout = Messaging.actorSystem.scheduler.scheduleOnce(RabbitFactory.cfg.duration("rpcResponseTimeout")) {
          responsePromise tryFailure new TimeoutException(s"No reply to RPC $correlationId on $rpcReplyRoute")
          if (rabbit.isConnected) {
            RabbitRpcSender.log.debug(s"RMQ canceling non-responsive RPC listener queue $rpcReceiverTag")
            // if an RPC call's duration is > rpcResponseTimeout this will discard its reply as undeliverable (someone is no longer listening)
            // also if the called party replies more than once, after one reply comes in (and completes responsePromise) others will be discarded
            Try[Unit](rabbit.channel basicCancel rpcReceiverTag)
          }
        }
      }

      // Overwrites any replyTo or correlationId the caller set, so replies route back to this
      // client.
      val sendMsg = message.copy(replyTo = Some(replyTo), correlationId = Some(correlationId))
      RabbitRpcSender.log.debug(s"RMQ RPC sending ${sendMsg.messageType} message ${sendMsg.rendered} replyTo $replyTo and correlationId $correlationId")

      // Publishes on rpcRoute(route), the same route a RabbitRpcReceiver built with this route
      // consumes from.
      rabbit.basicPublish(Messaging.rpcRoute(route), sendMsg)

      // if configured to wait, return the future that will complete when reply comes in
      // otherwise give back the future that is already complete
      if (awaitReply) responsePromise.future else Future successful sendMsg
    }

  }

}

class RabbitRpcReceiver(route: String, manager: RabbitConnectionManager)
  extends RabbitReceiver(Messaging.rpcRoute(route), manager) with MessageRpcReceiver {
  import com.emc.brsue.raven.messaging.Messaging.executionContext
  import com.emc.brsue.raven.messaging.rabbitmq.RabbitRpc._

  /**
   * Matches only requests that carry both a correlation id and a replyTo, and that pf accepts;
   * anything else is left for other handlers.
   */
  def rpcPf(pf: PartialFunction[Message, Future[Message]]): PartialFunction[Message, Unit] = {
    case m: Message if m.correlationId.nonEmpty && m.replyTo.nonEmpty && pf.isDefinedAt(m) =>
      // A failed handler future is answered too, with a message typed by the exception's class.
      pf(m).recover {
        case NonFatal(e) => Message(JString(String.valueOf(e.getMessage)), e.getClass.getSimpleName)
      }.onSuccess {
        case m2: Message =>
          // The reply keeps the request's correlation id, which is what the sender's consumer
          // filters on.
          val reply = m2.copy(correlationId = m.correlationId)
          // parse the replyTo into a (non-default!) exchange and routing key, else use it as the route
          val replyRoute = m.replyTo.get match {
            case ReplyToExtractor(_, r) => r
            case r => r
          }
          RabbitRpcReceiver.log.debug(s"RPC reply on $replyRoute with ${reply.messageType} message ${reply.rendered}")
          manager.connect() map {
            connection => connection.basicPublish(replyRoute, reply)
          }
      }
  }

  /**
   * Exposes the wrapped handler through the ordinary receiver registration on the rpc route.
   */
  override def rpcRegister(pf: PartialFunction[Message, Future[Message]]): Future[Unit] = {
    register(rpcPf(pf))
  }
}

object RabbitRpcReceiver {
  val log = Logger(this)
}
