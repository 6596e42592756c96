/*
 * Serves a shutdown endpoint that exists only when the "http.rest.exit" system property is set; a
 * GET whose segment after "exit" equals that value schedules the process exit and answers 204 at
 * once.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.log.Logger

import spray.http.StatusCodes._

import scala.concurrent.duration.DurationInt

object ExitRoute {
	val log = Logger(this)
	
	/**
	 * Read once when the object initialises, so later changes to the property are not seen.
	 */
	private val passwdOpt = sys.props.get("http.rest.exit")
}

class ExitRoute extends RouteService {
	protected def passwdOpt = ExitRoute.passwdOpt
	
	private def passwd = passwdOpt.getOrElse("")
	
	override val log: Logger = ExitRoute.log
	
	override def enabled: Boolean = {
		// Logs the warning on every call that finds the property set.
		for (_ <- passwdOpt) log.warn("Server shutdown enabled")
		passwdOpt.nonEmpty
	}
	
	/** Terminate the application */
	protected def exit() = System.exit(0)
	
	override val route = pathPrefix("exit") {
		// The path segment after "exit" must match the configured password
		path(Segment) { s =>
			if (s != passwd) reject()
			else {
				// The delay is in milliseconds and defaults to 100, so /exit/<value>?delay=5000
				// waits five seconds.
				parameter('delay ? 100) { delay =>
					get {
						complete {
							log.warn(s"Exit requested, scheduling in $delay millis")
							// Exiting later on the scheduler, not inline, lets the NoContent
							// response be sent first.
							actorRefFactory.scheduler.scheduleOnce(delay.millis) {
								log.warn("Exiting")
								exit()
							}
							NoContent
						}
					}
				}
			}
		}
	}
}
