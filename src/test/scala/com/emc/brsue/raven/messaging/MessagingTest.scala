package com.emc.brsue.raven.messaging

import java.util.UUID

import akka.actor.{Actor, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.emc.brsue.raven.TestSupport.eventually
import net.liftweb.json.JsonAST.JString
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future, Promise}
import scala.sys.process._

/** Job 30: the Messaging calls over the running RabbitMQ, and the reconnect after it restarts. */
class MessagingTest {
  import Messaging.{actorSystem, executionContext}

  private def route = "test." + UUID.randomUUID
  private def msg(text: String) = Message(JString(text), "text")
  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  @Test def sendReachesRegisteredReceivers(): Unit = {
    val r = route
    val got = Promise[Message]()
    await(Messaging.register(r) { case m => got.trySuccess(m) })
    await(Messaging.send(r)(msg("hi")))
    assertEquals(JString("hi"), await(got.future).message)
  }

  @Test def rpcSendGetsTheReply(): Unit = {
    val r = route
    await(Messaging.rpcRegister(r) { case Message(JString(s), _, _, _, _) => Future(msg(s.toUpperCase)) })
    val reply = await(Messaging.rpcSend(r)(msg("ping")))
    assertEquals((JString("PING"), true), (reply.message, reply.correlationId.nonEmpty))
    assertEquals(("a.b", "rpc.a.b", "rpc.a.b"), (Messaging.baseRoute("rpc.rpc.a.b"), Messaging.rpcRoute("a.b"), Messaging.rpcRoute("rpc.a.b")))
  }

  @Test def rpcCallsSharingAReplyRouteBothGetTheirReplies(): Unit = {
    val (r, replies) = (route, route)
    val (firstArrived, answerFirst) = (Promise[Unit](), Promise[Unit]())
    await(Messaging.rpcRegister(r) {
      case Message(JString("first"), _, _, _, _) => firstArrived.success(()); answerFirst.future.map(_ => msg("FIRST"))
      case _ => Future(msg("SECOND"))
    })
    val first = Messaging.rpcSend(r, Some(replies))(msg("first"))
    await(firstArrived.future)
    assertEquals(JString("SECOND"), await(Messaging.rpcSend(r, Some(replies))(msg("second"))).message)
    answerFirst.success(())
    assertEquals(JString("FIRST"), await(first).message)
  }

  @Test def actorsSendAndReceive(): Unit = {
    val r = route
    val got = Promise[Message]()
    await(Messaging.registerActor(r)(actorSystem.actorOf(Props(new Actor {
      def receive = { case m: Message => got.trySuccess(m) }
    }))))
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
    assertEquals(0, "rabbitmqctl stop_app".!)
    assertEquals(0, "rabbitmqctl start_app".!)
    eventually(60) {
      await(Messaging.send(r)(msg("again")))
      assertEquals(JString("again"), Await.result(got.future, 2.seconds).message)
    }
  }
}
