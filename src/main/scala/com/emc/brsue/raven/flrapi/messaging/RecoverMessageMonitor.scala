/*
 * Registers a handler on a configured route at startup and turns file-result, link and
 * adapter-error messages into updates on RecoveryMonitor. Messages without a correlation id fall
 * through to the catch-all.
 */
package com.emc.brsue.raven.flrapi.messaging

import com.emc.brsue.raven.conf.string
import com.emc.brsue.raven.flrapi.RecoveryMonitor
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.messaging.Messaging
import com.emc.brsue.raven.util.StartupService

import scala.util.control.NonFatal

object RecoverMessageMonitor {
	val log = Logger(this)

	val route = string("flrapi.messaging.recoverMonitorRoute")
}

/**
 * Listens to messages on the bus defined by flrapi.messaging.recoverMonitorRoute subscribes to messages that allow it to update
 * recovery status via the [[com.emc.brsue.raven.flrapi.RecoveryMonitor]].
 */
class RecoverMessageMonitor extends StartupService {
	import com.emc.brsue.raven.flrapi.messaging.RecoverMessageMonitor._

	/**
	 * Non-fatal failures are only logged as warnings, so one bad update never escapes the handler.
	 */
	private def trycatch(r: Any)(f: => Unit): Unit = try { f } catch {
		case NonFatal(e) => log.warn(s"Error updating recovery status (not updated) for $r", e)
	}

	override def startup(): Unit =
		Messaging.register(route) {
			case m @ RecoverFilesResult(r) if m.correlationId.nonEmpty => trycatch(r) {
				log.debug(s"handling RecoverFilesResult message $m")
				r.error match {
					case Some(e) => RecoveryMonitor().error(r.recoverId, r.path, e)
					case None    => RecoveryMonitor().successful(r.recoverId, r.path)
				}
			}
			case m @ RecoverLinks(r) if m.correlationId.nonEmpty => trycatch(r) {
				log.debug(s"handling RecoverLinks message $m")
				// Links are recorded under the message's correlation id, not an id taken from the
				// payload.
				r.urls.foreach(link => RecoveryMonitor().successful(m.correlationId.get, link.path, link.url))
			}
			case m @ NetworkerAdapterError(r) if m.correlationId.nonEmpty => trycatch(r) {
				log.debug(s"handling NetworkerAdapterError message $m")
				// The optional reason is appended after a dash: error "timeout" with reason "disk"
				// gives "timeout - disk".
				val error = r.error + r.reason.fold("")(" - " + _)
				RecoveryMonitor().error(m.correlationId.get, null, error)
			}
			case m => log.debug(s"Unhandled recovery message $m")
		}
}
