/*
 * Answers HTTP requests with one route joined from every enabled RouteService that Services
 * supplies.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.util.Services
import spray.routing._

class RouteServiceActor extends HttpServiceActor with ServiceRoutes {

  override def receive = runRoute(allRoutes)
}

trait ServiceRoutes {
  import spray.routing.RouteConcatenation._

  val allRoutes: Route =
    // With ~, a request tries each route in order until one accepts it.
    Services[RouteService].filter(_.enabled).map(_.finalRoute).reduce(_ ~ _)

}
