/*
 * Turns exceptions thrown while routing into JSON error responses when the configured handler is
 * enabled. Settings are read once in the companion object and exposed through overridable defs on
 * the trait, so a service can change them. finalRoute wraps the inherited route in
 * jsonExceptionHandler, which picks a status and builds the body with jsonErrorPayload. Timeouts
 * get a fixed JSON 504 body.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.json.JsonFormats
import net.liftweb.json.{Extraction, Formats, JValue}
import spray.http.{StatusCode, StatusCodes}
import spray.httpx.LiftJsonSupport
import spray.routing._

object JsonRouteService {
  val errConfig = Server.config.config("rest.json.errorHandler")
  val jsonErrors = errConfig.boolean("enabled")
  val jsonErrorsWithStack = errConfig.boolean("withStack")

  val jsonExceptionMapping = Map[Class[_ <: Throwable], StatusCode](
    classOf[IllegalArgumentException] → StatusCodes.BadRequest,
    classOf[IllegalStateException] → StatusCodes.BadRequest
  )
}

trait JsonRouteService extends RouteService with LiftJsonSupport {
  override implicit val liftJsonFormats: Formats = JsonFormats.jsonFormats

  def jsonErrors: Boolean = JsonRouteService.jsonErrors
  def jsonErrorsWithStack: Boolean = JsonRouteService.jsonErrorsWithStack

  def jsonErrorPayload(e: Throwable): JValue = Extraction.decompose(JsonErrorPayload(
    error = e.getClass.getSimpleName,
    message = e.getMessage,
    debug = if (jsonErrorsWithStack) Some(e.getStackTraceString) else None
  ))

  def jsonExceptionMapping: Map[Class[_ <: Throwable], StatusCode] = JsonRouteService.jsonExceptionMapping

  def jsonExceptionHandler = ExceptionHandler {
    // Listed first so an exception's own statusCode wins over the class mapping.
    case e: RavenHttpException ⇒
      complete(e.statusCode → jsonErrorPayload(e))
    case e: Throwable ⇒
      // The lookup is by exact class, so a subclass such as NumberFormatException is not matched
      // and yields 500.
      complete(jsonExceptionMapping.getOrElse(e.getClass, StatusCodes.InternalServerError) → jsonErrorPayload(e))
  }

  override def timeoutRoute: Route = complete(
    StatusCodes.GatewayTimeout,
    JsonErrorPayload("Timeout", "The server was not able to produce a timely response to your request.", None)
  )

  override def finalRoute: Route = {
    if (jsonErrors) handleExceptions(jsonExceptionHandler)(super.finalRoute)
    else super.finalRoute
  }

}
