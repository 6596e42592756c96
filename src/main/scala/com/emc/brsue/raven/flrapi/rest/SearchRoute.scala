/*
 * Serves a GET on "search" that runs a file pattern search through FlrApi, either over one dated
 * backup of a VM host or over the VM itself, and completes with the result as JSON.
 */
package com.emc.brsue.raven.flrapi.rest

import java.util.Date

import com.emc.brsue.raven.flrapi.{FlrApi, HvSessionId, VirtualMachine, VmBackup}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, SubsetParamsDirective}

object SearchRoute {
  val log = Logger(this)

  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, backup: VmBackup) = {
    // Passing the backup date as Some restricts the search to that backup.
    new SearchRoute(flrApi, hvSessionId, backup.vmHost, Some(backup.backup)).route
  }

  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, vm: VirtualMachine) = {
    // None means no backup date is given, so the search targets the VM itself.
    new SearchRoute(flrApi, hvSessionId, vm.vmHost, None).route
  }
}

class SearchRoute(flrApi: FlrApi, hvSessionId: HvSessionId, vmHost: String, backup: Option[Date]) extends JsonRouteService with SubsetParamsDirective {
  override val log = SearchRoute.log
  override val route = {
    pathPrefix("search") {
      pathEndOrSingleSlash {
        get {
          // The pattern parameter is required, so a request without it does not match this route;
          // dir is optional.
          parameters('pattern, 'dir.?) { (pattern, dir) =>
            subsetParams { sp =>
              // The subset parameters are turned into an implicit value that is in scope for the
              // search and completion below.
              implicit val ss = FlrSubsets.FlrSubsets(sp).vmFileSubset
              complete(flrApi.search(hvSessionId, vmHost, backup, pattern, dir))
            }
          }
        }
      }
    }
  }
}
