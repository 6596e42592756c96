/*
 * Starts each discovered StartupService in sequence order and can shut them all down. A startup
 * failure is logged and skipped unless the service marks its errors fatal; then every service is
 * shut down and the error is rethrown, ending the loop.
 */
package com.emc.brsue.raven.util

import com.emc.brsue.raven.log.Logger

import scala.util.{Failure, Try}

/**
 * A service that has a well defined startup process. Implementors will be detected by the
 * [[StartupServiceManager]] (which uses the [[Services]] lookup locator) and run on startup.
 *
 */
trait StartupService {
  /**
   * This function will be executed when the service is started up
   */
  def startup(): Unit

  /**
   * true if a failure to start this service should abort the startup
   * of the remaining services, false if errors should be
   * forgiven. false by default
   */
  val startupErrorIsFatal: Boolean = false

  /**
   * This function will be executed when the service is shutdown
   */
  def shutdown(): Unit = {}
}

object StartupServiceManager extends StartupServiceManager {
  private val log: Logger = Logger(this)
  /**
   * Lazy, so the Services lookup runs only when startup or shutdown first reads the list.
   */
  override private[util] lazy val services: Seq[StartupService] = Services[StartupService].toSeq
}

/**
 * Startup the objects that implement the [[StartupService]] contract on this JVM.
 * This class finds all classes which can be loaded via the [[Services]] class.
 */
trait StartupServiceManager {
  private[util] val services: Seq[StartupService]

  /**
   * Peform the service startup process
   */
  def startup(): Unit = services foreach {s =>
    Try {
      StartupServiceManager.log.info(s"Starting service ${s.getClass.getName}")
      s.startup()
    } recoverWith {
      case e =>
        // Shutdown covers all services, including ones not yet started, before get rethrows this
        // Failure.
        if (s.startupErrorIsFatal) {
          StartupServiceManager.log.fatal(s"Fatal Error starting up ${s.getClass.getName}", e)
          shutdown()
          Failure(e)
        } else {
          StartupServiceManager.log.error(s"Error starting up ${s.getClass.getName}", e)
          // A successful Try, so get returns normally and the next service still starts.
          Try()
        }
    } get
  }

  /**
   * Perform the shutdown process for all known services
   */
  def shutdown(): Unit = services foreach {s =>
    // Each shutdown is isolated, so one throwing service does not stop the rest.
    Try(s.shutdown()) recover {
      case e => StartupServiceManager.log.error(s"Error shutting down ${s.getClass.getName}", e)
    }
  }
}
