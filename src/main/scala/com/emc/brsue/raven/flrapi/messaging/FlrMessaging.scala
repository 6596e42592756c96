/*
 * Sends request messages by RPC on the configured route and turns the reply into a typed result.
 * The self-type supplies the implicit access token and execution context that send needs. A reply
 * the caller's handler does not match becomes a failed Future carrying FlrMessagingException.
 */
package com.emc.brsue.raven.flrapi.messaging

import com.emc.brsue.raven.conf.string
import com.emc.brsue.raven.flrapi.{FlrMessagingException, FlrExecutionContext, HasAccessToken}
import com.emc.brsue.raven.messaging.{Message, Messaging}

import scala.concurrent.Future

object FlrMessaging {
  val route = string("flrapi.messaging.route")
}

trait FlrMessaging {
  self : HasAccessToken with FlrExecutionContext =>

  protected def rpcSend(msg: Message, replyRoute: Option[String] = None, awaitReply: Boolean = true): Future[Message] =
    Messaging.rpcSend(FlrMessaging.route, replyRoute, awaitReply)(msg)

  /**
   * The handler runs inside map, so any throw fails the returned Future.
   */
  protected[messaging] def send[T](request: FlrRequestMessage, replyRoute: Option[String] = None, awaitReply: Boolean = true)
                                  (responseHandler: PartialFunction[Message, T]): Future[T] = {
    rpcSend(request.message, replyRoute, awaitReply) map {
      // message handler that could throw an error
      val throwingHandler = responseHandler orElse[Message, T] {
        case NetworkerAdapterError(e) =>
          // The reason is added after " - " only when present.
          throw new FlrMessagingException(s"Error response from ${request.messageType}:  ${e.error}${e.reason.fold("")(" - " + _)}")
        case unexpected: Message =>
          throw new FlrMessagingException(s"Unexpected response from ${request.messageType}: ${unexpected.messageType} message ${unexpected.rendered}")
        // Catches a reply that is not a Message, so no MatchError escapes.
        case unexpected =>
          throw new FlrMessagingException(s"Unexpected response from ${request.messageType}: $unexpected")
      }

      throwingHandler
    }
  }
}
