/*
 * The companion object passes the command-line arguments to a launcher and runs it. Any argument
 * prints the banner and usage, then exits with status 1. Otherwise it registers the shutdown hook,
 * starts the services and parks the main thread. The protected members let a subclass replace the
 * output stream, the action taken for arguments, and the waiting.
 */
package com.emc.brsue.raven

import java.io.PrintStream

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.util.StartupServiceManager

class RavenLauncher(args: Array[String]) {

  val log = Logger(this)

  // Set before any AWT class loads so the process runs without a display.
  System.setProperty("java.awt.headless", "true")

  protected val out: PrintStream = Console.out

  /**
   * The action to take in {@link #run()} when there are given arguments
   */
  protected def withArgsAction(): Unit = {
    sys.exit(1)
  }

  /**
   * Wait on the main thread for the application to exit
   */
  protected def waitForExit(): Unit = {
    // A thread joining itself returns only if interrupted, keeping the JVM alive until an exit.
    Thread.currentThread().join()
  }

  /**
   * Run Raven!
   */
  protected[raven] def run(): Unit = {
    if (args.nonEmpty) {
      //given any args print the usage and then exit
      out.println(RavenStartupText.ravenArt)
      out.println(RavenStartupText.usage)
      withArgsAction()
    } else {
      //start up all services and set the shutdown hook
      sys.addShutdownHook(StartupServiceManager.shutdown())
      try {
        StartupServiceManager.startup()
      } catch {
        case ex: Throwable =>
          log.fatal("Error starting Raven services", ex)
          //if we failed to start then exit
          sys.exit(13)
      }
      waitForExit()
    }
  }

}

object RavenLauncher extends App {
  new RavenLauncher(this.args).run()
}
