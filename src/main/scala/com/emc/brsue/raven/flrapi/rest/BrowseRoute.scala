/*
 * Serves GET on "browse" (with or without a trailing slash) for one session and VM host, handing
 * the dir parameter and the requested subset to flrApi.browse. The companion builds this route for
 * a backup, passing its date, or for a virtual machine with no date.
 */
package com.emc.brsue.raven.flrapi.rest

import java.util.Date

import com.emc.brsue.raven.flrapi._
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.{JsonRouteService, SubsetParamsDirective}

class BrowseRoute(flrApi: FlrApi, hvSessionId: HvSessionId, vmHost: String, backup: Option[Date])
  extends JsonRouteService with SubsetParamsDirective {
  override val log = BrowseRoute.log
  override val route =
    pathPrefix("browse") {
      pathEndOrSingleSlash {
        get {
          // A missing dir query parameter becomes the empty string, which is passed on unchanged.
          parameters('dir ? "") { (dir) =>
            subsetParams { sp =>
              implicit val sub = FlrSubsets.FlrSubsets(sp).vmFileSubset
              complete(flrApi.browse(hvSessionId, vmHost, backup, dir))
            }
          }
        }
      }
    }
}

object BrowseRoute {
  val log = Logger(this)

  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, backup: VmBackup) =
    new BrowseRoute(flrApi, hvSessionId, backup.vmHost, Some(backup.backup)).route

  def apply(flrApi: FlrApi, hvSessionId: HvSessionId, vm: VirtualMachine) =
    // Here backup is None, so browse receives no backup date.
    new BrowseRoute(flrApi, hvSessionId, vm.vmHost, None).route
}
