/*
 * Serves the hypervisorSession HTTP routes, all behind the access-token header. A session can be
 * closed by a batch POST to close or by a DELETE on one id, and both answer 204 No Content. Any
 * other path under a session id goes to the recover/cancel and VM sub-routes. Each request builds
 * its FlrApi from that token.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi._
import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.JsonRouteService
import net.liftweb.json.Formats
import spray.http.{StatusCode, StatusCodes}
import spray.routing.Route

import scala.concurrent.Future

object HypervisorSessionRoute {
  val log: Logger = Logger(this)
}
class HypervisorSessionRoute extends JsonRouteService with AccessTokenDirective {
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats
  override val log: Logger = HypervisorSessionRoute.log

  def flrApi(implicit accessToken: AccessToken) = FlrApi()
  /**
   * Closes run concurrently, and Future.sequence fails if any one fails, so 204 is sent only when
   * all succeed. An empty list gives 204 at once.
   */
  def closeSessions(compoundSessionIds: List[String])(implicit accessToken: AccessToken): Future[StatusCode] = {
    val hvSessionIds = compoundSessionIds.map(s => new HvSessionId(s))
    // Builds the API once so every close shares one instance, not one per id.
    val api = flrApi
    Future.sequence(hvSessionIds.map(api.closeHypervisorSession)) map {_ =>
      StatusCodes.NoContent
    }
  }

  override val route: Route = pathPrefix("hypervisorSession") {
    accessTokenHeader { implicit accessToken =>
      path("close") {
        post {
          entity(as[List[String]]) { compoundSessionIds =>
            complete {
              closeSessions(compoundSessionIds)
            }
          }
        }
      } ~
      pathPrefix(Segment) { compoundSessionId =>
        pathEndOrSingleSlash {
          delete {
            complete {
              closeSessions(List(compoundSessionId))
            }
          }
        } ~ {
          // Reached when the bare-id DELETE doesn't match. The rest of the path is tried against
          // the recover/cancel routes first, then the VM routes.
          val hvSessionId = new HvSessionId(compoundSessionId)
          RecoverCancelRoute(flrApi, hvSessionId) ~ VmsRoute(flrApi, hvSessionId)
        }
      }
    }
  }
}
