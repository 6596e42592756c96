/*
 * Answers GET requests on the root path with a message read from configuration.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.conf.ConfigLike

class HelloRoute() extends RouteService {
  /**
   * Both settings are read once, when the route is constructed.
   */
  private val config: ConfigLike = Server.config.config("rest.hello")

  override val enabled: Boolean = config.boolean("enabled")
  val message = config.string("message")

  override val route =
    pathSingleSlash {
      get {
        complete(message)
      }
    }
}
