/*
 * Serves the "hypervisors" REST resource: a GET on the bare prefix lists hypervisors, narrowed by
 * subset query parameters, and a POST to a host segment opens a session on that host. Both
 * branches read the access token header first, so FlrApi is always built with the caller's token.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.{AccessToken, FlrApi}
import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, ResultWrapper1, SubsetParamsDirective}

object HypervisorsRoute{val log=Logger(this)}
class HypervisorsRoute extends JsonRouteService with SubsetParamsDirective with AccessTokenDirective {
  override implicit val liftJsonFormats = FlrMessage.jsonFormats
  override val log=HypervisorsRoute.log

  /**
   * Builds a new FlrApi on each call from the implicit token, so every request uses its own token.
   */
  def flrApi(implicit accessToken: AccessToken) = FlrApi()

  override val route =
    pathPrefix("hypervisors") {
      pathEndOrSingleSlash {
        get {
          accessTokenHeader { implicit accessToken=>
            subsetParams { sp =>
              val sub = FlrSubsets.FlrSubsets(sp).hypervisorSubset
              complete(flrApi.hypervisors()(sub))
            }
          }
        }
      } ~
      path(Segment) { hvHost =>
        post {
          accessTokenHeader { implicit accessToken =>
            complete {
              // Only the session's compoundId reaches the response, wrapped in ResultWrapper1.
              flrApi.openHypervisorSession(hvHost).map{_.compoundId}.map{ResultWrapper1(_)}
            }
          }
        }

      }
    }
}
