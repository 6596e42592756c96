/*
 * Gives callers one static entry point to messaging: every helper looks up the MessagingFactory
 * backend, gets a sender or receiver for the route and delegates to it. The actor helpers wrap a
 * backend sender in a new top-level actor named after the route (and reply route). Akka rejects a
 * second actor with the same name, so asking twice for the same route while the first actor lives
 * fails. baseRoute and rpcRoute turn a route name into one with no rpc prefix or exactly one.
 */
package com.emc.brsue.raven.messaging

import akka.actor.{ActorRef, ActorSystem}
import com.emc.brsue.raven.util.Service

import scala.concurrent.{ExecutionContext, Future}

/**
  * Easy access to a MessagingFactory implementation and controls some common behaviors for messaging.
  */
object Messaging {
  implicit val actorSystem = ActorSystem("raven-messaging")
  /**
   * RabbitReceiver and RabbitSender import this to run their callbacks after connect, so that work
   * runs on the actor system's default dispatcher.
   */
  implicit val executionContext: ExecutionContext = actorSystem.dispatcher
  /**
   * Both values are read once, when Messaging is first initialised, so baseRoute and rpcRoute
   * always use the prefix loaded at that time.
   */
  private val config = com.emc.brsue.raven.conf.config("messaging.rpc")
  private val rpcPrefix = config.string("routePrefix")

  /**
   * This is a def, so the Service lookup runs again on every helper call; if no MessagingFactory
   * is found, ??? throws scala.NotImplementedError to the caller.
   */
  def factory: MessagingFactory = Service[MessagingFactory].getOrElse(???)

  /**
    * Sends messages to the given route.
    *
    * @param route The queue to send messages to
    * @return Actor to send messages to
    */
  def actor(route: String): ActorRef = actorSystem.actorOf(MessageActor.props(factory.messageSender(route)), s"MessageSender@$route")

  /**
    * Send messages on this rpc route. The receiver of this message will know that the reply-to
    * route is the same as the route on which the message was sent.
    *
    * It is generally preferred too pick rpc routes with the configured route prefix, if the implementation
    * supports it. This is the same route name used by the receiver.
    *
    * @param route Route to send messages to
    * @param replyRoute Pointer to the route on which responses are expected to be sent. Default to the same
    *                   route on which this Actor sends messages.
    * @return Actor to send messages to
    */
  def rpcActor(route: String, replyRoute: Option[String] = None): ActorRef = actorSystem.actorOf(MessageRpcActor.props(factory.messageRpcSender(route, replyRoute, true)), s"MessageRpcSender@$route@${replyRoute.getOrElse("")}")

  /**
    * Receive messages intended for this route and processes them with the given Actor
    *
    * @param route Queue name to listen on for messages
    * @param a Actor that will process all messages from this queue. If the actor dies, the
    *          implementing backend is expected to handle it and re-register a new Actor.
    * @return A future that completes when the actor is ready to receive messages.
    */
  def registerActor(route: String)(a: ActorRef): Future[Unit] = factory.messageReceiver(route).register(a)

  /**
    * Receive messages intended for this route and processes them with the given receive function
    *
    * @param route Queue name to listen on for messages
    * @param pf the receive function that will process all messages from this queue. If this receive
    *                  function dies, the implementing backend is expected to handle it and re-register
    *                  a new receive function.
    * @return A Future that completes when the receive function is ready to process messages
    */
  def register(route: String)(pf: PartialFunction[Message, Unit]): Future[Unit] = factory.messageReceiver(route).register(pf)

  /**
    * Receive messages intended for this route and processes them with the given receive function
    *
    * @param route Queue name to listen on for messages
    * @param pf the rpc receive function that will process all messages from this queue. If this receive
    *                  function dies, the implementing backend is expected to handle it and re-register
    *                  a new receive function.
    * @return A Future that completes when the receive function is ready to process messages
    */
  def rpcRegister(route: String)(pf: PartialFunction[Message, Future[Message]]): Future[Unit] = factory.messageRpcReceiver(route).rpcRegister(pf)

  /**
    * Sends a message to a given route.
    *
    * @param route The route to send messages to
    * @param message The message contents. These contents will be serialized by the underlying implementation.
    * @return A future that completes once the implementation knows the message is queued/sent.
    */
  def send(route: String)(message: Message): Future[Unit] = factory.messageSender(route).send(message)

  /**
    * Sends an rpc message to a given route. The reply-to route is indicated to the receiver.
    *
    * @param route The route to send messages to
    * @param message The message contents. These contents will be serialized by the underlying implementation.
    * @param awaitReply Set to false to not setup a routing key to receive the reply.
    * @return A future that completes once the receiver has responded to the message.
    */
  def rpcSend(route: String, replyRoute: Option[String] = None, awaitReply: Boolean = true)(message: Message): Future[Message] = factory.messageRpcSender(route, replyRoute, awaitReply).rpcSend(message)

  /** Strips every leading rpc prefix from the route. */
  def baseRoute(route: String): String = {
    // Works on a local copy so the loop can peel prefixes one at a time, e.g. with prefix "rpc."
    // the route "rpc.rpc.jobs" becomes "rpc.jobs" and then "jobs".
    var r = route
    // The nonEmpty check is required: every string starts with the empty string and dropping zero
    // characters changes nothing, so an empty routePrefix would otherwise loop forever.
    while(rpcPrefix.nonEmpty && r.startsWith(rpcPrefix)) {
      r = r.drop(rpcPrefix.size)
    }
    r
  }

  /**
   * This is idempotent because baseRoute first removes every copy: with prefix "rpc.", both "jobs"
   * and "rpc.rpc.jobs" give "rpc.jobs"; with an empty prefix the route comes back unchanged.
   */
  def rpcRoute(route: String): String = rpcPrefix + baseRoute(route)
}
