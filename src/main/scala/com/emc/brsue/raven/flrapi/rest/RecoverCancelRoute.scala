/*
 * Serves DELETE requests on recover/<id> by asking FlrApi to cancel that recover for the session
 * the route was built with, answering 204 No Content once the cancel completes.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.flrapi.{FlrApi, HvSessionId}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.JsonRouteService
import net.liftweb.json.Formats
import spray.http.StatusCodes._
import spray.routing.Route

object RecoverCancelRoute {
  val log = Logger(this)

  /** Builds the route for cancelling a running recover */
  def apply(flrApi: FlrApi, hvSessionId: HvSessionId): Route = new RecoverCancelRoute(flrApi, hvSessionId).route
}

class RecoverCancelRoute(flrApi: FlrApi, hvSessionId: HvSessionId) extends JsonRouteService with AccessTokenDirective {
  /** The lift json formats to use when handling json serialization/deserialization */
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats

  /** The logger to use */
  override val log: Logger = RecoverCancelRoute.log

  /** A route for the url this service represents */
  override val route: Route = {
    pathPrefix("recover") {
      // Segment matches exactly one path element, so recover/a/b does not reach the cancel.
      path(Segment) { (recoverId: String) =>
        delete {
          complete {
            // NoContent is only produced once cancelRecover's result yields a value, so the reply
            // waits on the cancel.
            for {
              _ <- flrApi.cancelRecover(hvSessionId, recoverId)
            } yield {
              NoContent
            }
          }
        }
      }
    }
  }
}
