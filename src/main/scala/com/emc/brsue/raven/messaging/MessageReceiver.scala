/*
 * Defines the fire-and-forget receiving side of one route: a backend implements only the
 * partial-function register, and the ActorRef overload wraps the actor in a partial function that
 * tells it every Message, so both overloads end in the same backend registration.
 */
package com.emc.brsue.raven.messaging

import akka.actor.ActorRef

import scala.concurrent.Future

/**
  * Receives [[Message]]s (fire-and-forget style) for a route.
  */
trait MessageReceiver {
  def route: String

  /**
    * Registers an [[akka.actor.Actor]] receiver for all messages
    *
    * @param a [[akka.actor.Actor]] that will receive all messages. If the actor dies it is the responsibility
    *          of the implementation backend to re-register it.
    * @return A future that completes when the actor has been registered.
    */
  def register(a: ActorRef): Future[Unit] = register(PartialFunction { m: Message => a ! m })

  /**
    * Registers a partial function receiver for all messages
    *
    * @param pf Partial function that will receive all messages. If this partial function dies it is the responsibility
    *  of the implementation backend to re-register it.
    * @return A future that completes when the partial function has been registered.
    */
  def register(pf: PartialFunction[Message, Unit]): Future[Unit]
}
