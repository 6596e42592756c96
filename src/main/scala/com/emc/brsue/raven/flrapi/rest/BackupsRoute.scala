/*
 * Serves the spray routes under "backups" for one VM within a session. The bare path turns an
 * optional "backup" filter into start and end dates and asks flrApi for matching backups. A
 * timestamp segment is parsed into a VmBackup, which the single-backup lookup and the browse,
 * search, recover-URL and recover routes then share, tried in that order.
 */
package com.emc.brsue.raven.flrapi.rest

import java.util.Date

import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.flrapi.{FlrApi, HvSessionId, VirtualMachine, VmBackup}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{FilterOp, JsonRouteService, ResultWrapper1, SubsetParamsDirective}
import net.liftweb.json.Formats
import spray.routing.Route

class BackupsRoute(flrApi: FlrApi, hvSessionId: HvSessionId, vm: VirtualMachine)
  extends JsonRouteService with SubsetParamsDirective {
  override implicit val liftJsonFormats: Formats = FlrMessage.jsonFormats

  override val log: Logger = BackupsRoute.log

  override val route: Route = pathPrefix("backups") {

    pathEndOrSingleSlash {
      get {
        subsetParams { sp =>
          val sub = FlrSubsets.FlrSubsets(sp).vmBackupSubset
          complete {
            // Derive the backup time range from the "backup" filter, if any
            val (startTime, endTime) = sub.filter.find(_.fieldName == "backup").flatMap { filter =>
              import FilterOp._
              // An eq date becomes both bounds, lt/le only the end and gt/ge only the start.
              // Between/inside split into both bounds. A value that fails to convert, or any other
              // operator, leaves both bounds empty.
              filter.operation match {
                case FilterOp.eq => filter.valueAs[Date].map(b => (Option(b), Option(b)))
                case `lt` | `le` => filter.valueAs[Date].map(b => (Option.empty[Date], Option(b)))
                case `gt` | `ge` => filter.valueAs[Date].map(b => (Option(b), Option.empty[Date]))
                case `between` | `inside` => filter.splitAs[Date].map { case (s, e) => (Option(s), Option(e)) }
                case _ => None
              }
            }.getOrElse((Option.empty[Date], Option.empty[Date]))
            flrApi.backups(hvSessionId, vm.vmHost, startTime, endTime)(sub)
          }
        }
      }
    } ~
      pathPrefix(Segment) { tstamp =>
        // The get throws when the segment does not parse as a date, before any sub-route is tried.
        val backup = VmBackup(vm.vmHost, liftJsonFormats.dateFormat.parse(tstamp).get)
        pathEndOrSingleSlash {
          // A None result, meaning no backup was found, becomes a rejection instead of an empty
          // response.
          rejectEmptyResponse {
            get {
              complete {
                flrApi.vmBackup(hvSessionId, backup.vmHost, backup.backup).map(opt => opt.map(b => ResultWrapper1(b)))
              }
            }
          }
        } ~
          BrowseRoute(flrApi, hvSessionId, backup) ~ SearchRoute(flrApi, hvSessionId, backup) ~
          RecoverUrlsRoute(flrApi, hvSessionId, backup) ~ RecoverRoute(flrApi, hvSessionId, backup)
      }
  }
}

object BackupsRoute {
  val log = Logger(this)

  /**
   * Callers get only the Route, not the service instance.
   */
  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, vm: VirtualMachine): Route =
    new BackupsRoute(flrApi, hvSessionId, vm).route
}
