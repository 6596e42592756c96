/*
 * Exposes two POST endpoints that take a JSON list of paths from one backup of one VM and ask
 * FlrApi for recovery links. The companion's apply binds a route to a session and backup. Both
 * endpoints throw on an empty list and otherwise wrap each string result in ResultWrapper1.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.{FlrApi, HvSessionId, VmBackup}
import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, ResultWrapper1}
import net.liftweb.json.Formats
import spray.routing.Route

case class RecoverUrlsRequest(paths: List[String])

object RecoverUrlsRoute {
  val log = Logger(this)

  def apply(flrApi: FlrApi,
            hvSessionId: HvSessionId,
            backup: VmBackup): Route =
    new RecoverUrlsRoute(flrApi, hvSessionId, backup).route
}

class RecoverUrlsRoute(flrApi: FlrApi,
                       hvSessionId: HvSessionId,
                       backup: VmBackup) extends JsonRouteService{

  /**
   * These formats decode RecoverUrlsRequest bodies and encode the wrapped result.
   */
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats
  override val log = RecoverUrlsRoute.log

  override val route: Route =
    pathPrefix("recoverUrls") {
      pathEndOrSingleSlash {
        post {
          handleWith { req: RecoverUrlsRequest =>
            // An empty paths list throws IllegalArgumentException before FlrApi is called.
            if (req.paths.isEmpty) {
              throw new IllegalArgumentException("no paths to recover")
            } else {
              flrApi.recoverLinks(hvSessionId, backup.vmHost, backup.backup, req.paths).map(ResultWrapper1[String](_))
            }
          }
        }
      }
    } ~
    pathPrefix("recoverUrl") {
      pathEndOrSingleSlash {
        post {
          handleWith { req: RecoverUrlsRequest =>
            if (req.paths.isEmpty) {
              throw new IllegalArgumentException("no paths to recover")
            } else {
              // Same empty-list check, but this endpoint calls recoverLinksPacked.
              flrApi.recoverLinksPacked(hvSessionId, backup.vmHost, backup.backup, req.paths).map(ResultWrapper1[String](_))
            }
          }
        }
      }
    }
}
