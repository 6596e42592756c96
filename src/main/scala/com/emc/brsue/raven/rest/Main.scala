/*
 * Starts the server, exits with status 13 if startup throws, and then parks the main thread.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.log.Logger

/** Initial program entry point.
  *
  */
object Main extends App {
  val log = Logger(this)
  log.debug("Register shutdown hook")
  val server = new Server()
  // Registered before startup, so the sys.exit after a failed start still calls shutdown.
  sys.addShutdownHook(server.shutdown())

  log.debug("Starting")
  try server.startup()
  catch {
    case e: Throwable ⇒
      log.debug("Error at startup", e)
      sys.exit(13)
  }
  log.debug("Join")
  Thread.currentThread().join()

  log.debug("End")
}
