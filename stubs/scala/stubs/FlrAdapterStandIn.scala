/*
 * Stand-in for the FLR adapter, the separate program that commands hypervisors and backup storage.
 * It is not part of the product: it answers, over the project's own messaging, each request that
 * FlrMessagingApi sends on flrapi.messaging.route, computed from a directory tree:
 *   <root>/<hvHost>/<vmHost>/backups/<xsd:dateTime>/...   the backups of a protected VM
 *   <root>/<hvHost>/<vmHost>/live/...                     the files of a running VM
 * Sign-in is a stand-in too: any non-empty SAML assertion gets a fresh token.
 * Start: FlrAdapterStandIn <root> (see the README).
 */
package stubs

import java.io.{File, FileOutputStream}
import java.nio.file.attribute.{BasicFileAttributes, PosixFilePermission}
import java.nio.file.{FileSystems, Files, Path}
import java.util.{Date, UUID}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.emc.brsue.raven.flrapi.VmRecoveryLink
import com.emc.brsue.raven.flrapi.messaging._
import com.emc.brsue.raven.json.JsonFormats.jsonFormats
import com.emc.brsue.raven.messaging.{Message, Messaging}
import com.emc.brsue.raven.messaging.rabbitmq.RabbitRpc
import org.apache.commons.io.FileUtils

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import scala.util.Try

class FlrAdapterStandIn(root: File, stepMillis: Long = 200) {
  import Messaging.executionContext

  private val tokens = TrieMap[String, Unit]()
  private val sessions = TrieMap[String, String]()
  private val canceled = TrieMap[String, Unit]()
  @volatile private var proxy: Option[String] = None
  /** How many requests of each type it answered. */
  val answered = TrieMap[String, Int]()

  def start(): Future[Unit] = Messaging.rpcRegister(FlrMessaging.route) {
    case m => Future {
      answered.put(m.messageType, answered.getOrElse(m.messageType, 0) + 1)
      val reply = Try(answer(m)).recover {
        case AdapterError(e, reason) => NetworkerAdapterError(e, Some(reason))
        case e => NetworkerAdapterError("adapter failure", Some(e.toString))
      }.get
      println(s"${m.messageType} -> ${reply.messageType}")
      reply.message
    }
  }

  private case class AdapterError(error: String, reason: String) extends Exception(s"$error: $reason")

  private def error(e: String, reason: String) = throw AdapterError(e, reason)

  private def answer(m: Message): FlrResponseMessage = m match {
    case AccessTokenRequest(r) =>
      if (Try(scala.xml.XML.loadString(r.samlToken).child.isEmpty).getOrElse(true)) error("authorization failed", "empty SAML assertion")
      val token = UUID.randomUUID.toString
      tokens.put(token, ())
      AccessTokenResponse(token)
    case _ if !FlrRequestMessage.accessToken(m).exists(t => tokens.contains(t.accessToken)) =>
      error("not authorized", "unknown access token")
    case AccessTokenRelease(r) => tokens.remove(r.accessToken); AccessTokenReleaseAck(r.accessToken)
    case NmmraProxy(r) => proxy = Some(r.proxy); NmmraProxyAck(proxy)
    case NmmraProxyRequest(_) => NmmraProxyAck(proxy)
    case HypervisorsRequest(_) => Hypervisors(dirs(root).map(_.getName))
    case OpenSessionRequest(r) =>
      if (!new File(root, r.hvHost).isDirectory) error("unknown hypervisor", r.hvHost)
      val id = UUID.randomUUID.toString
      sessions.put(id, r.hvHost)
      OpenSessionAck(r.hvHost, id)
    case CloseSessionRequest(r) => sessions.remove(r.hvSessionId); CloseSessionAck(r.hvSessionId)
    case VmsProtectedRequest(r) => VirtualMachines(r.hvSessionId, vms(r.hvSessionId, "backups"))
    case VmsRunningRequest(r) => VirtualMachines(r.hvSessionId, vms(r.hvSessionId, "live"))
    case VmBackupsRequest(r) =>
      val dates = backups(r.hvSessionId, r.vmHost).keys.toList.sorted
        .filter(d => r.startTime.forall(!d.before(_)) && r.endTime.forall(!d.after(_)))
      VmBackups(r.hvSessionId, r.vmHost, dates)
    case VmDetailsRequest(r) =>
      host(r.hvSessionId)
      // a VM or backup that is not there has no paths
      val paths = Try(tree(r.hvSessionId, r.vmHost, r.backup)).toOption.toList.flatMap(dirs(_, files = true))
      VmDetails(r.hvSessionId, r.vmHost, r.backup, paths.map("/" + _.getName))
    case VmBrowseRequest(r) =>
      val base = tree(r.hvSessionId, r.vmHost, r.backup)
      val all = dirs(inside(base, r.path), files = true)
      val (page, more) = limited(all, r.count)
      VmBrowseEntries(r.hvSessionId, r.vmHost, r.backup, r.path, page.map { f =>
        val (size, c, a, mt, attrs) = stat(f)
        VmBrowseEntry(f.getName, size, c, a, mt, attrs)
      }, more)
    case VmSearchRequest(r) =>
      val base = tree(r.hvSessionId, r.vmHost, r.backup)
      val glob = FileSystems.getDefault.getPathMatcher("glob:" + r.pattern)
      val all = Files.walk(inside(base, r.path.getOrElse("")).toPath).iterator.asScala.toList.sorted.drop(1)
        .filter(p => glob.matches(p.getFileName)).map(_.toFile)
      val (page, more) = limited(all, r.count)
      VmSearchEntries(r.hvSessionId, r.vmHost, r.backup, r.pattern, r.path, page.map { f =>
        val (size, c, a, mt, attrs) = stat(f)
        VmSearchEntry(relative(base, f), size, c, a, mt, attrs)
      }, more)
    case RecoverFilesRequest(r) =>
      val base = tree(r.hvSessionId, r.vmHost, Some(r.backup))
      afterReply(m) { replyTo =>
        for (path <- r.paths; _ = Thread.sleep(stepMillis) if !canceled.contains(r.recoverId)) {
          val src = new File(base, path)
          val problem = if (!src.exists) Some(s"no such file: $path") else Try {
            val target = new File(r.location)
            if (src.isDirectory) FileUtils.copyDirectoryToDirectory(src, target) else FileUtils.copyFileToDirectory(src, target)
          }.failed.toOption.map(_.toString)
          reply(m, replyTo, RecoverFilesResult(r.hvSessionId, r.recoverId, path, problem))
        }
      }
      RecoverFilesAck(r.hvSessionId, r.recoverId)
    case RecoverCancelRequest(r) => canceled.put(r.recoverId, ()); RecoverCancelAck(r.hvSessionId, r.recoverId)
    case RecoverLinksRequest(r) =>
      val base = tree(r.hvSessionId, r.vmHost, Some(r.backup))
      val found = r.paths.filter(p => new File(base, p).exists)
      if (found.isEmpty) error("nothing to link", r.paths.mkString(", "))
      val urls = if (!r.pack) found.map(p => VmRecoveryLink(p, new File(base, p).toURI.toURL))
      else {
        val zip = File.createTempFile("recover-", ".zip")
        val out = new ZipOutputStream(new FileOutputStream(zip))
        try for (p <- found; src = new File(base, p);
                 f <- if (src.isDirectory) FileUtils.listFiles(src, null, true).asScala.toList.sorted else List(src)) {
          out.putNextEntry(new ZipEntry(relative(base, f).drop(1)))
          Files.copy(f.toPath, out)
        } finally out.close()
        found.map(p => VmRecoveryLink(p, zip.toURI.toURL))
      }
      RecoverLinks(r.hvSessionId, r.vmHost, r.backup, urls)
  }

  /** Runs work on a thread of its own, with the route the request names for replies; work waits a step first. */
  private def afterReply(request: Message)(work: String => Unit): Unit = {
    val route = request.replyTo.get match {
      case RabbitRpc.ReplyToExtractor(_, r) => r
      case r => r
    }
    new Thread(new Runnable { def run(): Unit = work(route) }).start()
  }

  private def reply(request: Message, route: String, r: FlrResponseMessage): Unit =
    Messaging.send(route)(r.message.copy(correlationId = request.correlationId))

  private def dirs(d: File, files: Boolean = false): List[File] =
    Option(d.listFiles).toList.flatten.filter(f => files || f.isDirectory).sortBy(_.getName)

  private def host(sessionId: String) = sessions.getOrElse(sessionId, error("unknown session", sessionId))

  private def vms(sessionId: String, kind: String) =
    dirs(new File(root, host(sessionId))).filter(v => new File(v, kind).isDirectory).map(_.getName)

  private def backups(sessionId: String, vmHost: String): Map[Date, File] =
    dirs(new File(new File(root, host(sessionId)), s"$vmHost/backups"))
      .flatMap(d => jsonFormats.dateFormat.parse(d.getName).map(_ -> d)).toMap

  private def tree(sessionId: String, vmHost: String, backup: Option[Date]): File = backup match {
    case None => Some(new File(new File(root, host(sessionId)), s"$vmHost/live")).filter(_.isDirectory)
      .getOrElse(error("not running", vmHost))
    case Some(b) => backups(sessionId, vmHost).getOrElse(b, error("no backup", s"$vmHost at ${jsonFormats.dateFormat.format(b)}"))
  }

  private def inside(base: File, path: String): File = {
    val f = new File(base, path).getCanonicalFile
    if (!f.toPath.startsWith(base.getCanonicalFile.toPath) || !f.isDirectory) error("no such folder", path)
    f
  }

  private def relative(base: File, f: File) = "/" + base.getCanonicalFile.toPath.relativize(f.getCanonicalFile.toPath)

  private def limited(all: List[File], count: Option[Int]): (List[File], Option[String]) = count match {
    case Some(n) if all.size > n => (all.take(n), Some(n.toString))
    case _ => (all, None)
  }

  private def stat(f: File) = {
    val a = Files.readAttributes(f.toPath, classOf[BasicFileAttributes])
    val writable = Files.getPosixFilePermissions(f.toPath).contains(PosixFilePermission.OWNER_WRITE)
    val attrs = Set("directory" -> a.isDirectory, "readonly" -> !writable, "hidden" -> f.getName.startsWith("."))
      .collect { case (name, true) => name }
    (a.size.toInt, new Date(a.creationTime.toMillis), new Date(a.lastAccessTime.toMillis),
      new Date(a.lastModifiedTime.toMillis), Some(attrs))
  }
}

object FlrAdapterStandIn extends App {
  if (args.isEmpty) {
    Console.err.println("usage: FlrAdapterStandIn <root folder>")
    sys.exit(2)
  }
  new FlrAdapterStandIn(new File(args(0))).start()
  println(s"FLR adapter stand-in serving ${new File(args(0)).getAbsolutePath}")
  Thread.currentThread.join()
}
