/*
 * Starts a spray-can HTTP listener for RouteServiceActor and reports the outcome of binding and of
 * closing through futures. startup sends Http.Bind to the IO(Http) manager with a one-shot
 * BindReplyTo actor as sender, then blocks on endpoint until that actor completes it with the
 * bound address or a failure. shutdown sends Http.CloseAll the same way, and CloseReplyTo
 * completes shutdownFuture.
 */
package com.emc.brsue.raven.rest

import java.net.InetSocketAddress

import akka.actor._
import akka.io.{IO, Tcp}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.messaging.Messaging
import com.emc.brsue.raven.util.StartupService
import com.emc.brsue.raven.conf
import spray.can.Http
import spray.util._

import scala.concurrent.{Promise, Future}
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success}

/**
 * An HTTP ReST server capable of accepting incoming connections and routing requests to defined handlers.
 */
object Server {

  val log = Logger(this)
  val config = conf.config("http")
}

class Server extends StartupService {

  override val startupErrorIsFatal = true

  def listenAddr: String = Server.config.string("listenAddr")

  def port: Int = Server.config.int("port")

  def bindTimeout: FiniteDuration = conf.duration("spray.can.server.bind-timeout")

  def bindResponseTimeout: FiniteDuration = Server.config.duration("bindResponseTimeout")

  implicit val actorSystem = Messaging.actorSystem
  implicit val executionContext = Messaging.executionContext

  val httpActor: ActorRef = IO(Http)(actorSystem)
  val service: ActorRef = actorSystem.actorOf(Props[RouteServiceActor])

  /**
   * Completed only by BindReplyTo, from its own actor thread, while startup blocks on the future
   * below.
   */
  private val endpointPromise = Promise[InetSocketAddress]
  val endpoint: Future[InetSocketAddress] = endpointPromise.future

  private val shutdownPromise = Promise[Unit]
  val shutdownFuture: Future[Unit] = shutdownPromise.future

  class BindReplyTo extends Actor {
    override def receive: Receive = {
      case b: Tcp.Bound => {
        val addr = b.localAddress
        Server.log.info(s"HTTP ReST Service bound on $addr")
        endpointPromise.complete(Success(addr))
        context.stop(self)
      }
      // Any reply other than Tcp.Bound fails the endpoint, which makes the blocking wait in
      // startup throw.
      case default: Any => {
        val err = s"Unexpected response to Http.Bind: $default"
        Server.log.error(err)
        if (!endpointPromise.isCompleted)
          endpointPromise.complete(Failure(new Exception(err)))
        context.stop(self)
      }
    }
  }

  class CloseReplyTo extends Actor {
    override def receive: Receive = {
      case Http.ClosedAll => {
        if (!shutdownPromise.isCompleted)
          shutdownPromise.complete(Success(()))
        context.stop(self)
      }
      case default: Any => {
        val err = s"Unexpected response to Http.CloseAll: $default"
        Server.log.error(err)
        if (!shutdownPromise.isCompleted)
          shutdownPromise.complete(Failure(new Exception(err)))
        context.stop(self)
      }
    }
  }

  override def startup(): Unit = {
    import Server.log

    log.info(s"Starting HTTP ReST Service on $listenAddr:$port")
    val replyTo = actorSystem.actorOf(Props(new BindReplyTo))


    // The sender is passed explicitly so the bind reply reaches the reply actor.
    httpActor.!(Http.Bind(service, listenAddr, port))(replyTo)
    // Checked only after Bind is sent. The response wait must outlast spray's bind-timeout, so
    // that a failed bind reply can arrive before the wait gives up. For example, 1s against 5s
    // passes.
    assert(bindResponseTimeout > bindTimeout,
      s"http.bindResponseTimeout ($bindResponseTimeout) must be longer than spray.can.server.bind-timeout ($bindTimeout)")
    log.debug(s"Awaiting http server startup (waiting for $bindResponseTimeout, bind-timeout=$bindTimeout)")
    // Throws if the bind failed or no reply came within bindResponseTimeout.
    endpoint.await(bindResponseTimeout)
  }

  override def shutdown(): Unit = {
    val replyTo = actorSystem.actorOf(Props(new CloseReplyTo))
    // Returns at once; callers wait on shutdownFuture to learn when all connections are closed.
    httpActor.!(Http.CloseAll)(replyTo)
  }
}
