/*
 * Serves the "authorization" HTTP endpoints: a POST with a SAML XML body requests access without a
 * token, while requests carrying an access token header can log out or delete sessions. Every
 * logout path closes the named hypervisor sessions, then releases the token and answers 204 No
 * Content. An AuthorizationFailedException maps to 403 Forbidden.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.flrapi._
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, ResultWrapper1}
import net.liftweb.json.Formats
import spray.http.StatusCodes
import spray.routing.Route

import scala.concurrent.Future
import scala.xml.NodeSeq

class AuthorizationRoute extends JsonRouteService with spray.httpx.unmarshalling.BasicUnmarshallers with AccessTokenDirective {
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats
  override val log: Logger = AuthorizationRoute.log

  def flrApi(implicit accessToken: AccessToken): FlrApi = FlrApi()

  override def jsonExceptionMapping = super.jsonExceptionMapping + (
    classOf[AuthorizationFailedException] -> StatusCodes.Forbidden)

  /**
   * Session closes run concurrently, and releaseAccess starts only after all of them succeed, so
   * one failed close fails the result and the token is not released. With Nil the sequence
   * completes at once and only the token is released.
   */
  def closeSessionsAndLogout(compoundSessionIds: List[String])(implicit accessToken: AccessToken): Future[spray.http.StatusCode] = {
    val api = flrApi(accessToken)

    // close every hypervisor session first, then release the access token
    Future.sequence(compoundSessionIds.map(new HvSessionId(_)).map(api.closeHypervisorSession))
      .flatMap(_ => {
      flrApi(accessToken).releaseAccess()
        .map(_ => StatusCodes.NoContent)
    })
  }

  override val route: Route =
    pathPrefix("authorization") {
      post {
        pathEndOrSingleSlash {
          handleWith {
            samlToken: NodeSeq =>
              // No token exists before authorization, so NilAccessToken is passed here.
              flrApi(NilAccessToken).authorizeAccess(samlToken).map(ResultWrapper1(_))
          }
        }
      } ~
        accessTokenHeader {
          implicit accessToken =>
            post {
              path("logout") {
                post {
                  // A body of ["a","b"] closes two sessions before the logout.
                  entity(as[List[String]]) {
                    compoundSessionIds =>
                      complete {
                        closeSessionsAndLogout(compoundSessionIds)
                      }
                  }
                }
              }
            } ~ delete {
              // A bare DELETE only releases the token, while a DELETE on a segment closes that one
              // session first.
              pathEndOrSingleSlash {
                complete {
                  closeSessionsAndLogout(Nil)
                }
              } ~
                path(Segment) {
                  compoundSessionId =>
                    complete {
                      closeSessionsAndLogout(List(compoundSessionId))
                    }
                }
            }
        }
    }
}

object AuthorizationRoute {
  val log = Logger(this)
}
