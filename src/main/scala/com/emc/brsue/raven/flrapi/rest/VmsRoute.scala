/*
 * Builds the spray REST routes for one hypervisor session's virtual machines, with one tree under
 * "vms" for protected VMs and one under "runningVms" for running VMs. Each tree lists VMs filtered
 * by subset query parameters, returns a single VM named by a host path segment, and passes deeper
 * paths under that host to backup, browse or search routes. Every answer comes from FlrApi calls
 * scoped to the given session id and is serialized with FlrMessage's JSON formats.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.rest.FlrSubsets.{FlrSubsets => FlrSubsetsOps}
import com.emc.brsue.raven.flrapi.{FlrApi, HvSessionId, VirtualMachine}
import com.emc.brsue.raven.flrapi.messaging.FlrMessage
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, ResultWrapper1, SubsetParams, SubsetParamsDirective}
import spray.routing._

object VmsRoute {
  val log = Logger(this)

  /**
   * Both trees are merged into one Route, and ~ tries the protected-VM route first and falls
   * through to the running-VM route only when the first rejects.
   */
  def apply(flrApi:FlrApi, hvSessionId:HvSessionId) = {
    // import RouteConcatenation._ to get the ~ operator for concatenating routes
    import RouteConcatenation._
    (new VmsRoute(flrApi, hvSessionId)).route ~ (new VmsRunningRoute(flrApi, hvSessionId)).route
  }
}

/**
 * This rest service handles retrieving information about the protected VMs of a given Hypervisor
 *
 */
class VmsRoute(flrApi:FlrApi, hvSessionId:HvSessionId) extends JsonRouteService with SubsetParamsDirective {
  override implicit val liftJsonFormats = FlrMessage.jsonFormats
  override val log = VmsRoute.log

  override val route:Route =
    pathPrefix("vms") {
      pathEndOrSingleSlash {
        get {
          // list the protected VMs
          subsetParams { sp =>
            val sub = sp.vmSubset
            complete {
              flrApi.vmsProtected(hvSessionId)(sub)
            }
          }
        }
      } ~
      pathPrefix(Segment) { vmHost =>
        pathEndOrSingleSlash {
          // A None result becomes a rejection here, so an unknown host is rejected rather than
          // completed with an empty body.
          rejectEmptyResponse {
            // return a single VM
            get {
              complete {
                // Reuses the list query with a subset built from the host segment and keeps only
                // the head of the payload, so if several VMs match, only the first is returned.
                val sub = FlrSubsetsOps(SubsetParams(Map("vmHost" -> vmHost), None, 0, 1)).vmSubset
                flrApi.vmsProtected(hvSessionId)(sub).map { result =>
                  result.payload.headOption.map(new ResultWrapper1(_))
                }
              }
            }
          }
        } ~
        BackupsRoute(flrApi, hvSessionId, VirtualMachine(vmHost))
      }
    }
}

/**
 * This rest service handles retrieving information about the running VMs of a given Hypervisor
 *
 */
class VmsRunningRoute(flrApi:FlrApi, hvSessionId:HvSessionId) extends JsonRouteService with SubsetParamsDirective {
  override implicit val liftJsonFormats = FlrMessage.jsonFormats

  override val route:Route =
    pathPrefix("runningVms") {
      pathEndOrSingleSlash {
        get {
          // list the running VMs
          subsetParams { sp =>
            val sub = sp.vmSubset
            complete {
              flrApi.vmsRunning(hvSessionId)(sub)
            }
          }
        }
      } ~
      pathPrefix(Segment) { vmHost =>
        pathEndOrSingleSlash {
          rejectEmptyResponse {
            // return a single VM
            get {
              complete {
                // vmRunning already yields an Option for one host, so this path needs no synthetic
                // subset, unlike the protected-VM lookup.
                flrApi.vmRunning(hvSessionId, vmHost).map{ opt =>
                  opt.map(new ResultWrapper1(_))
                }
              }
            }
          }
        } ~
        BrowseRoute(flrApi, hvSessionId, VirtualMachine(vmHost)) ~
        SearchRoute(flrApi, hvSessionId, VirtualMachine(vmHost))
      }
    }
}
