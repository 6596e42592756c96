/*
 * Serves a POST endpoint at "recover" that parses a JSON RestoreRequest, checks it, and passes it
 * to flrApi.recover along with the session and backup fixed when the route was built. The
 * companion's apply builds one instance and returns only its route.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.flrapi.{HvSessionId, VmBackup, FlrApi}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{ResultWrapper1, JsonRouteService}
import net.liftweb.json.Formats
import spray.routing.Route

case class RestoreRequest(paths: List[String], targetHost: String, targetPath: String)

object RecoverRoute {
  val log = Logger(this)

  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, backup: VmBackup): Route =
    new RecoverRoute(flrApi, hvSessionId, backup).route
}

class RecoverRoute(flrApi: FlrApi, hvSessionId: HvSessionId, backup: VmBackup) extends JsonRouteService {
  override val log = RecoverRoute.log
  /**
   * The request body is read into RestoreRequest using FlrMessage's JSON formats.
   */
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats
  override val route =
    pathPrefix("recover") {
      pathEndOrSingleSlash {
        post {
          handleWith {
            req: RestoreRequest =>
              // The checks run in this order: targetHost, then targetPath, then paths. The first
              // failing check throws IllegalArgumentException, so recover runs only when all three
              // pass.
              if (req.targetHost == null || req.targetHost.isEmpty) {
                throw new IllegalArgumentException("no targetHost")
              }
              if (req.targetPath == null || req.targetPath.isEmpty) {
                throw new IllegalArgumentException("no targetPath")
              }
              if (req.paths.isEmpty) {
                throw new IllegalArgumentException("no paths to recover")
              }
              // The VM host and backup come from the constructor argument, not from the request.
              // map wraps the result in ResultWrapper1.
              flrApi.recover(hvSessionId, backup.vmHost, backup.backup, req.paths, req.targetHost, req.targetPath)
                    .map(ResultWrapper1(_))
          }
        }
      }
    }
}
