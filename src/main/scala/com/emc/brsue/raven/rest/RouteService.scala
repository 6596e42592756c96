/*
 * Base for HTTP routes that run on the shared messaging actor system and answer timeouts with a
 * 504 status. finalRoute wraps the subclass's route in optional request and response logging.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.log.{Level, Logger}
import com.emc.brsue.raven.messaging.Messaging
import spray.http.StatusCodes
import spray.routing._
import spray.routing.directives.LoggingMagnet
import spray.http.HttpResponse

trait RouteService extends HttpService {

  override implicit def actorRefFactory = Messaging.actorSystem
  implicit def executionContext = Messaging.executionContext

  /**
   * Query parameters that are missing default to start 0 and limit 10.
   */
  val pagingParams = parameters('start ? 0, 'limit ? 10)

  def route:Route
  def enabled = true
  /**
   * While this stays null, requestResponseLogger becomes pass, so nothing is logged.
   */
  def log:Logger = null
  def logLevel:Level = Level.DEBUG

  // Logs each response with its request line when a logger is configured
  def requestResponseLogger = if (log == null) pass else
      logRequestResponse(LoggingMagnet(req => {
        case res:HttpResponse =>
          log.log(logLevel, s"${req.method} ${req.uri} (${res.message.status})")
        case _ =>
      }))

  override def timeoutRoute:Route =
    complete(StatusCodes.GatewayTimeout, "The server was not able to produce a timely response to your request.")

  def finalRoute = requestResponseLogger {
    route
  }
}
