/*
 * Serves GET requests on the recovery path, with or without a trailing slash, by turning the
 * request's subset parameters into a query over RecoveryStatus records and returning the result as
 * JSON.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.conf._
import com.emc.brsue.raven.flrapi.RecoveryStatus
import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, SubsetParamsDirective}
import net.liftweb.json.Formats

class RecoveryStatusRoute extends JsonRouteService with SubsetParamsDirective {
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats
  override val log = RecoveryStatusRoute.log
  override val enabled = boolean("flrapi.recoverMonitor.restApi.enabled")

  override val route =
    pathPrefix("recovery") {
      pathEndOrSingleSlash {
        get {
          subsetParams { sp =>
            complete {
              // The "recoveryId" key is paired with RecoveryStatus.recoveryId, so the subset spec
              // can refer to that field when it builds the database query.
              val q = sp.subsetSpec("recoveryId" -> ((_: RecoveryStatus).recoveryId)).dbQuerySubset.query
              RecoveryStatus.query(q)
            }
          }
        }
      }
    }
}

object RecoveryStatusRoute { val log = Logger(this) }
