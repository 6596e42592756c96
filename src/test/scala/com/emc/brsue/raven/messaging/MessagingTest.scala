/*
 * Runs Messaging against a live RabbitMQ broker: plain send to registered receivers, request and
 * reply with rpcSend and rpcRegister, failures and timeouts on the reply path, the actor forms,
 * and reconnecting after the broker app is stopped and started. Each test takes its own random
 * route, so leftovers from one test cannot reach another. Two tests subclass
 * RabbitConnectionManager, one to make two callers race to connect and one to make a connection
 * attempt fail on an exchange that was declared with another type. The restart test runs
 * rabbitmqctl, so it needs the broker on the same machine and that command on the path.
 */
package com.emc.brsue.raven.messaging

import java.util.UUID
import java.util.concurrent.{CyclicBarrier, TimeUnit}

import akka.actor.{Actor, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.emc.brsue.raven.TestSupport.eventually
import com.emc.brsue.raven.messaging.rabbitmq.{RabbitConnectionManager, RabbitFactory, RabbitMQConnection}
import com.rabbitmq.client.{Connection, ConnectionFactory}
import net.liftweb.json.JsonAST.JString
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise, TimeoutException}
import scala.sys.process._

/** The Messaging calls over the running RabbitMQ, and the reconnect after it restarts. */
class MessagingTest {
  import Messaging.{actorSystem, executionContext}

  /**
   * A def rather than a val, so each call gives a fresh route.
   */
  private def route = "test." + UUID.randomUUID
  private def msg(text: String) = Message(JString(text), "text")
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  @Test def sendReachesRegisteredReceivers(): Unit = {
    val r = route
    val got = Promise[Message]()
    // trySuccess ignores a repeat delivery instead of throwing.
    await(Messaging.register(r) { case m => got.trySuccess(m) })
    await(Messaging.send(r)(msg("hi")))
    assertEquals(JString("hi"), await(got.future).message)
  }

  @Test def rpcSendGetsTheReply(): Unit = {
    val r = route
    await(Messaging.rpcRegister(r) { case Message(JString(s), _, _, _, _) => Future(msg(s.toUpperCase)) })
    val reply = await(Messaging.rpcSend(r)(msg("ping")))
    // The reply carries the upper-cased text and has a correlation id set.
    assertEquals((JString("PING"), true), (reply.message, reply.correlationId.nonEmpty))
    // baseRoute strips every leading rpc. prefix, and rpcRoute adds one only when it is missing,
    // so applying rpcRoute twice changes nothing.
    assertEquals(("a.b", "rpc.a.b", "rpc.a.b"), (Messaging.baseRoute("rpc.rpc.a.b"), Messaging.rpcRoute("a.b"), Messaging.rpcRoute("rpc.a.b")))
  }

  @Test def rpcCallsSharingAReplyRouteBothGetTheirReplies(): Unit = {
    // Both calls name the same reply route, so each reply has to be matched to its caller by
    // correlation id rather than by route.
    val (r, replies) = (route, route)
    val (firstArrived, answerFirst) = (Promise[Unit](), Promise[Unit]())
    await(Messaging.rpcRegister(r) {
      case Message(JString("first"), _, _, _, _) => firstArrived.success(()); answerFirst.future.map(_ => msg("FIRST"))
      case _ => Future(msg("SECOND"))
    })
    val first = Messaging.rpcSend(r, Some(replies))(msg("first"))
    // Waiting here makes sure the first request is held in its handler before the second is sent,
    // so the second reply arrives first.
    await(firstArrived.future)
    assertEquals(JString("SECOND"), await(Messaging.rpcSend(r, Some(replies))(msg("second"))).message)
    answerFirst.success(())
    assertEquals(JString("FIRST"), await(first).message)
  }

  @Test def rpcFailuresReachTheCaller(): Unit = {
    val r = route
    await(Messaging.rpcRegister(r) { case _ => Future.failed(new IllegalStateException("no such thing")) })
    val reply = await(Messaging.rpcSend(r)(msg("ask")))
    // A failed handler future comes back as an ordinary reply, with the exception message as its
    // body and the exception's simple class name as messageType.
    assertEquals((JString("no such thing"), "IllegalStateException"), (reply.message, reply.messageType))
    // nobody answers on this route: both calls fail after rabbitmq.rpcResponseTimeout (5 s in pom.xml)
    val unanswered = route
    // The check below needs the exact class TimeoutException, so an AskTimeoutException from ask's
    // own timeout would not pass; this timeout is set long so that ask does not time out before
    // the call does.
    implicit val timeout = Timeout(60.seconds)
    for (call <- Seq(Messaging.rpcSend(unanswered)(msg("anyone?")), Messaging.rpcActor(unanswered) ? msg("anyone?"))) {
      // Await.ready does not throw on failure, so the failure can be read from value.
      Await.ready(call, 20.seconds)
      assertEquals(classOf[TimeoutException], call.value.get.failed.get.getClass)
    }
  }

  @Test def callersConnectingTogetherShareOneConnection(): Unit = {
    val together = new CyclicBarrier(2)
    val manager = new RabbitConnectionManager(RabbitFactory.info) {
      private val checked = new ThreadLocal[Boolean]
      // both callers find it down before either of them connects
      override def isConnected = {
        val connected = super.isConnected
        // The ThreadLocal makes each thread wait at the barrier only on its first check, after it
        // has read the state, so both callers see the manager as down before either goes on.
        if (!checked.get) { checked.set(true); together.await(10, TimeUnit.SECONDS) }
        connected
      }
    }
    // connect returns a future, so running it inside Future gives a nested future that
    // flatMap(identity) flattens.
    val Seq(a, b) = Seq.fill(2)(Future(manager.connect()).flatMap(identity)).map(await)
    // eq checks that both callers got the very same connection object.
    assertTrue((a eq b) && a.isConnected)
    a.close()
  }

  @Test def aConnectThatFailsClosesWhatItOpened(): Unit = {
    // A fresh exchange name for this test; the topic manager declares it first.
    val info = RabbitFactory.info.copy(exchange = route)
    val topic = await(new RabbitConnectionManager(info).connect())
    val opened = ListBuffer[Connection]()
    // RabbitMQ refuses to declare an existing exchange again with a different type, so this
    // manager's connect keeps failing while the topic exchange exists.
    val direct = new RabbitConnectionManager(info.copy(exchangeType = "direct")) {
      // Records every connection the factory opens, so the test can check that the failed attempt
      // closed its own.
      override protected def newConnection = new RabbitMQConnection(this) {
        override lazy val connectionFactory = new ConnectionFactory {
          override def newConnection() = { val c = super.newConnection(); opened += c; c }
        }
      }
    }
    val retrying = direct.connect()
    // The test expects one attempt to have been made, with its connection already closed, by the
    // time connect returns.
    assertEquals(List(false), opened.map(_.isOpen))
    // Deleting the conflicting exchange lets the retrying connect succeed.
    topic.channel.exchangeDelete(info.exchange)
    topic.close()
    val connected = await(retrying)
    assertTrue(connected.isConnected)
    // Deletes the exchange again so no test exchange is left on the broker.
    connected.channel.exchangeDelete(info.exchange)
    connected.close()
  }

  @Test def actorsSendAndReceive(): Unit = {
    val r = route
    val got = Promise[Message]()
    await(Messaging.registerActor(r)(actorSystem.actorOf(Props(new Actor {
      def receive = { case m: Message => got.trySuccess(m) }
    }))))
    // Whatever is sent to this actor is published to route r and reaches the registered actor.
    Messaging.actor(r) ! msg("via actor")
    assertEquals(JString("via actor"), await(got.future).message)
    val rr = route
    await(Messaging.rpcRegister(rr) { case m => Future(msg("pong")) })
    implicit val timeout = Timeout(30.seconds)
    assertEquals(JString("pong"), await((Messaging.rpcActor(rr) ? msg("ping")).mapTo[Message]).message)
  }

  @Test def receiversComeBackAfterTheBrokerRestarts(): Unit = {
    val r = route
    val got = Promise[Message]()
    await(Messaging.register(r) { case m => got.trySuccess(m) })
    // An exit code of 0 means the rabbitmqctl command succeeded.
    assertEquals(0, "rabbitmqctl stop_app".!)
    assertEquals(0, "rabbitmqctl start_app".!)
    // The same receiver must get a message sent after the restart; each try waits only 2 seconds,
    // so eventually can try again.
    eventually(60) {
      await(Messaging.send(r)(msg("again")))
      assertEquals(JString("again"), Await.result(got.future, 2.seconds).message)
    }
  }
}
