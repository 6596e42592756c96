/*
 * Unpacks a bundled node application from the classpath into a working directory, picks the node
 * binary that matches the host OS and architecture, and launches it with switches and environment
 * variables taken from the "node" config and from "node." system properties. While it starts,
 * stdout is watched for a configured message and stderr for lines starting with "Error:".
 * Whichever is seen first completes a shared promise, which startup waits on for a bounded time. A
 * background thread then blocks until the process exits and, when keepAlive is set, calls startup
 * again after a delay; shutdown destroys whatever process startup last stored.
 */
package com.emc.brsue.raven

import java.io.File
import java.util.Date

import com.emc.brsue.raven.util.ArchiveUtils
import com.emc.brsue.raven.util.Service

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.Promise
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.control.NonFatal

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.io.LineIterator
import org.apache.commons.io.input.TeeInputStream

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.util.StartupService

import sys.process.Process
import sys.process.ProcessIO

trait NodeService {
  def startup()
  def shutdown()
}

object NodeServiceImpl {
  private val log = Logger(this)
  def factory: NodeService = {
    // Fails fast with an exception when the Service lookup yields no implementation.
    Service[NodeService] getOrElse (throw new IllegalStateException("Failed to lookup the raven node service."))
  }
}

class NodeServiceImpl extends StartupService with NodeService {

  override val startupErrorIsFatal = true

  /**
   * Replaced by every startup call, including restarts made from the keepalive thread, and cleared
   * by shutdown.
   */
  @volatile private var nodeProc: Process = null
  val tempNodeAppDir: File = new File(conf.string("nodeService.workingDirectory")).getAbsoluteFile
  private val nodeApp: String = conf.string("nodeService.nodeApp")
  /**
   * Lowercased once here so that checkOutput can match it against lowercased stdout lines, making
   * the match case-insensitive.
   */
  val startupMessage: String = conf.string("nodeService.startupMessage").toLowerCase
  val startupWait: FiniteDuration = conf.duration("nodeService.startupWait")
  /**
   * Caps how many stdout lines are scanned for the startup message; stderr uses a fixed window of
   * 50 lines instead.
   */
  val startupLineLimit: Int = conf.int("nodeService.startupLineLimit")
  val keepalive: Boolean = conf.boolean("nodeService.keepAlive")
  val restartDelay: FiniteDuration = conf.duration("nodeService.restartDelay")

  override def startup(): Unit = {
    NodeServiceImpl.log.debug("starting")
    CertUtils.checkGenerateCerts()

    val nodeAppBundleURL = Option(Thread.currentThread.getContextClassLoader.getResource(nodeApp)) match {
      case Some(v) => v
      case None => throw new IllegalStateException(s"could not find $nodeApp on the classpath")
    }

    // Clearing the directory first matters because the newest file matching the binary prefix is
    // picked below, so stale files from an earlier run could otherwise compete.
    FileUtils.deleteQuietly(tempNodeAppDir)
    tempNodeAppDir.mkdirs()

    NodeServiceImpl.log.debug("untarring node app")
    ArchiveUtils.untarStream(nodeAppBundleURL.openStream(), tempNodeAppDir, true)
    FileUtils.copyFileToDirectory(CertUtils.privKeyFile, tempNodeAppDir)
    FileUtils.copyFileToDirectory(CertUtils.certFile, tempNodeAppDir)

    // These patterns match anywhere in the value, ignoring case; Windows is tested first, then
    // mac, then linux, so "Mac OS X" resolves to "mac".
    val WinRX = "(?i).*?(win).*".r
    val OSXRX = "(?i).*?(mac).*".r
    val LinuxRX = "(?i).*?(linux).*".r
    val ThirtyTwoRX = "(?i).*?(32).*".r
    val SixtyFourRX = "(?i).*?(64).*".r

    val osSimple = sys.props.get("os.name") match {
      case Some(os) => os match {
        case WinRX(_) => "windows"
        case OSXRX(_) => "mac"
        case LinuxRX(_) => "linux"
        case _ => throw new IllegalStateException("could not resolve system property os.name")
      }
      case None => throw new IllegalStateException("could not resolve system property os.name")
    }

    // For example, "amd64" gives "64", while "i386" matches neither pattern and falls back to "32"
    // with a warning.
    val archSimple = sys.props.get("os.arch") match {
      case Some(arch) => arch match {
        case ThirtyTwoRX(_) => "32"
        case SixtyFourRX(_) => "64"
        case _ => NodeServiceImpl.log.warn("could not determine 32/64 architecture for this platform, assuming 32")
          "32"
      }
      case None => NodeServiceImpl.log.warn("could not determine 32/64 architecture for this platform, assuming 32")
        "32"
    }

    // Only four combinations are supported, so "mac" with "32" builds the key "mac32", which is
    // absent, and the lookup below throws.
    val nodeBinaryByPlatform = Map(
      "windows32" -> "node-win-32",
      "windows64" -> "node-win-x64",
      "mac64"     -> "node-osx",
      "linux64"   -> "node-linux-x64"
    )

    // The default of getOrElse is evaluated by name, so the exception is built only when the key
    // is missing.
    val nodeBinaryNamePrefix = nodeBinaryByPlatform.getOrElse(osSimple + archSimple,
      throw new IllegalStateException(s"couldn't find a node executable for your platform " +
        s"os:${sys.props.get("os.name")} " +
        s"arch:${sys.props.get("os.arch")} [${osSimple + archSimple}]"))

    // take the newest matching binary, and rename it on windows
    val binaryCandidates = new File(tempNodeAppDir + File.separator).listFiles.filter(_.getName.startsWith(nodeBinaryNamePrefix))
    // Sorts newest first by modification time; head throws if no file in the directory starts with
    // the prefix.
    val mostRecent = binaryCandidates.sortBy(f => new Date(f.lastModified)).reverse.head
    val nodeBinaryForPlatform = if (osSimple.toLowerCase.contains("windows")) {
      val newF = new File(tempNodeAppDir + File.separator + mostRecent.getName.replaceAll(".bin", ".exe"))
      mostRecent.renameTo(newF)
      newF
    } else
      mostRecent

    // Applies to the renamed file on Windows, because the branch above returns the new File.
    nodeBinaryForPlatform.setExecutable(true)

    // An all-caps key such as NODE_ENV becomes an environment variable, and a key starting
    // lowercase such as "port" becomes the switch "--port=value"; keys matching neither pattern
    // are dropped.
    val IsEnvVar = """^([A-Z][A-Z_]+)$""".r
    val IsSwitch = """^([a-z][a-zA-Z\.]+)$""".r

    // A system property "node.port=9000" yields ("port", "9000"); the size check skips a bare
    // "node." key.
    val nodeConfig = conf.config("node").config.entrySet().asScala.map(e => (e.getKey, e.getValue.unwrapped().toString)) ++
      sys.props.collect { case (k, v) if (k.startsWith("node.") && k.size > 5) => (k.drop(5), v) }

    val nodeEnvVars = nodeConfig.collect({ case (IsEnvVar(k), v) => (k, v) })

    val nodeArgs = nodeConfig.collect({ case (IsSwitch(k), v) => s"--$k=$v" })

    val nodeBinaryWithPath = tempNodeAppDir.getPath + File.separator + nodeBinaryForPlatform.getName
    // Runs app.js with the unpacked directory as its working directory, so relative paths inside
    // the app resolve there.
    val startNodeCommand = Process(Seq(nodeBinaryWithPath, "app.js") ++ nodeArgs, new File(tempNodeAppDir.getPath + File.separator), nodeEnvVars.toSeq: _*)

    // run node process and check for successful startup or not
    if (tempNodeAppDir.exists()) {
      if (new File(tempNodeAppDir + File.separator + nodeBinaryForPlatform.getName).exists()) {
        // Completed by whichever stream handler sees its trigger first; both loops stop once it is
        // completed.
        val nodeStartPromise = Promise[Boolean]()

        val ioHandler = new ProcessIO(_ => (),
          procStdout => {
            val teeIn = new TeeInputStream(procStdout, System.out)

            def checkOutput(li: LineIterator, lineLimit: Int) {
              var lineCount = 0
              while (li.hasNext && lineCount < lineLimit && !nodeStartPromise.isCompleted) {
                lineCount += 1
                val nextLine = li.next()
                if (nextLine.toLowerCase.contains(startupMessage)) {
                  nodeStartPromise.trySuccess(true)
                }
              }
            }

            checkOutput(IOUtils.lineIterator(teeIn, "UTF-8"), startupLineLimit)
            // Drains the remaining output after the scan so the child is not blocked by a full
            // pipe, while the tee keeps echoing it.
            while (teeIn.read != -1) {}
          },
          procStderr => {
            val teeIn = new TeeInputStream(procStderr, System.out)

            def checkErrors(li: LineIterator, lineLimit: Int) {
              var lineCount = 0
              while (li.hasNext && lineCount < lineLimit && !nodeStartPromise.isCompleted) {
                lineCount += 1
                val nextLine = li.next()
                if (nextLine.startsWith("Error:")) {
                  nodeStartPromise.tryFailure(new IllegalArgumentException("Process logged error at startup: " + nextLine))
                }
              }
            }

            // Stderr is echoed to System.out as well, and only its first 50 lines can fail
            // startup.
            checkErrors(IOUtils.lineIterator(teeIn, "UTF-8"), 50)
            while (teeIn.read != -1) {}
          })

        val f = nodeStartPromise.future
        f onFailure {
          case t: Throwable =>
            NodeServiceImpl.log.error("Node process failed to start" + t.getMessage)
            throw t
        }
        f onSuccess {
          case _ =>
            NodeServiceImpl.log.info("Node process started successfully")
        }

        nodeProc = startNodeCommand.run(ioHandler)

        NodeServiceImpl.log.info(s"Node process launched.  Examining output for successful start (for up to $startupWait)...")
        // An "Error:" line fails the promise and result rethrows it; a promise still pending after
        // startupWait raises TimeoutException. Either way the keepalive thread is never started.
        Await.result(f, startupWait)

        // spawn a thread to wait for process exit and restart it
        runInThread {
          // Passes startup as the restarter, so each restart repeats the whole unpack, platform
          // selection and launch.
          nodeKeepalive(nodeProc, startup)
        }

      } else throw new IllegalStateException("couldn't find node exe in app dir")
    } else throw new IllegalStateException(s"$tempNodeAppDir doesn't exist")

  }

  private def nodeKeepalive(proc: Process, restarter: () => Unit): Unit = {
    val exitValue = proc.exitValue() // blocks until process exits
    NodeServiceImpl.log.error(s"ERROR : node process exited with code $exitValue")
    try {
      proc.destroy()
    } catch {
      case NonFatal(e) =>
        NodeServiceImpl.log.warn("ignoring exception on killing dead node process")
    }
    // The restart runs on this watcher thread, and that startup spawns a fresh watcher, so each
    // live process has one watcher.
    if (keepalive) {
      NodeServiceImpl.log.info(s"waiting $restartDelay before attempting restart")
      Thread.sleep(restartDelay.toMillis)
      // shutdown clears nodeProc, and a process that was shut down stays down; both hold this
      // object's lock, so a shutdown during a restart waits for it and then stops the new process
      synchronized { if (nodeProc != null) restarter() }
    }
  }

  private def runInThread(func: => Unit): Unit = new Thread(new Runnable() {def run() {func}}).start()

  override def shutdown(): Unit = synchronized {
    NodeServiceImpl.log.debug("shutting down")
    // Destroying the process makes the watcher's exitValue return; it sees nodeProc cleared and
    // does not restart it.
    if (nodeProc != null) {
      nodeProc.destroy()
    }
    nodeProc = null
  }

}
