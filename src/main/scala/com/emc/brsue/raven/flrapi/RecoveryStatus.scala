/*
 * Tracks the progress of a file-level recovery as an immutable database record with one entry per
 * requested path. The companion's apply overloads start every path as pending and pick the mode:
 * recover with a target host and path, or a URL mode without a target. The transition methods
 * successful, error and cancel each return a new copy with a fresh updated time, so callers must
 * keep and store the returned value. Loading the companion object ensures its configured database
 * exists.
 */
package com.emc.brsue.raven.flrapi

import java.net.URL
import java.util.Date

import com.emc.brsue.raven.conf
import com.emc.brsue.raven.dbstore._

case class RecoveryStatus (
  recoveryId: String,
  hvHost: String,
  hvSessionId: String,
  vmHost: String,
  backup: Date,
  mode: String,
  targetHost: Option[String],
  targetPath: Option[String],
  items: Seq[RecoveryItemInfo],
  created: Date = new Date(),
  updated: Date = new Date(),
  id: Option[ID] = None
) extends DBEntity[RecoveryStatus] {

  override def withId(newId: Option[ID]) = copy(id = newId)

  override def dbName: String = RecoveryStatus.dbName

  // replaces any existing entry for the same path with the given one
  private def update(info: RecoveryItemInfo): RecoveryStatus = {
    // Filtering then appending moves the changed path to the end: with items a, b, updating a
    // gives b, a(new).
    val newItems: Seq[RecoveryItemInfo] = items.filter(_.path != info.path) :+ info
    copy(items = newItems, updated = new Date())
  }

  /**
   * The match covers only the three RecoveryMode values; any other mode string throws a
   * MatchError.
   */
  def successful(path: String, url: URL = null): RecoveryStatus = mode match {
    case RecoveryMode.recover => update(RecoveryItemInfo(path, RecoveryItemStatus.success))
    case RecoveryMode.urls | RecoveryMode.packedUrl =>
      update(RecoveryItemInfo(path, RecoveryItemStatus.success, url = Some(url)))
  }

  def error(message: String): RecoveryStatus = error(null, message)

  def error(path: String, message: String): RecoveryStatus = {
    // A null path means a whole-recovery failure: only pending items become failed with the
    // message, while succeeded and already failed items are kept as they are.
    if (path == null) {
      val newItems = for (i <- items) yield {
        if (i.status == RecoveryItemStatus.pending) {
          i.copy(status = RecoveryItemStatus.failed, message = Some(message))
        } else i
      }
      copy(items = newItems, updated = new Date())
    } else {
      mode match {
        case RecoveryMode.recover => update(RecoveryItemInfo(path, RecoveryItemStatus.failed, Some(message)))
        case RecoveryMode.urls | RecoveryMode.packedUrl =>
          update(RecoveryItemInfo(path, RecoveryItemStatus.failed, Some(message)))
      }
    }
  }

  /**
   * Only pending items change, so finished results survive a cancel.
   */
  def cancel(): RecoveryStatus = {
    val newItems = for (i <- items) yield {
      if (i.status == RecoveryItemStatus.pending) {
        i.copy(status = RecoveryItemStatus.canceled)
      } else i
    }
    copy(items = newItems, updated = new Date())
  }
}

object RecoveryStatus extends DBEntityCompanion[RecoveryStatus] {
  def apply(recoveryId: String, hvSessionId: HvSessionId, vmHost: String,
            backup: Date, paths: Seq[String], mode: String): RecoveryStatus = {
    // Recover mode must go through the overload that supplies a target host and path.
    assert(mode != RecoveryMode.recover)
    new RecoveryStatus(recoveryId, hvSessionId.host, hvSessionId.compoundId, vmHost,
      backup, mode, None, None, paths.map(RecoveryItemInfo(_)))
  }

  def apply(recoveryId: String, hvSessionId: HvSessionId, vmHost: String,
            backup: Date, paths: Seq[String], targetHost: String, targetPath: String): RecoveryStatus = {
    new RecoveryStatus(recoveryId, hvSessionId.host, hvSessionId.compoundId, vmHost,
      backup, RecoveryMode.recover, Some(targetHost), Some(targetPath), paths.map(RecoveryItemInfo(_)))
  }

  override def dbName: String = conf.string("flrapi.db.name")

  // Runs once, when the companion object is first initialized.
  DB.ensureDb(dbName)
}

object RecoveryMode {
  val recover = "recover"
  val urls = "urls"
  val packedUrl = "packedUrl"
}

object RecoveryItemStatus {
  val pending: String = "pending"
  val success: String = "success"
  val failed: String = "failed"
  val canceled: String = "canceled"
}

/**
 * New items start pending, with no message or URL.
 */
case class RecoveryItemInfo(path: String,
                            status: String = RecoveryItemStatus.pending,
                            message: Option[String] = None,
                            url: Option[URL] = None)
