/*
 * Keeps a status for each recovery, keyed by recovery ID, and uses a registered service
 * implementation in preference to the in-memory default. The update methods in the trait look up
 * the current status, build a new one from it, and store that back through the protected writer,
 * holding one lock shared by every monitor, so that concurrent updates of one recovery don't
 * overwrite each other. An unknown ID makes them do nothing. The in-memory version keeps statuses
 * in a mutable map behind a read-write lock, so lookups can run at the same time, while stores,
 * clears and expiry each run alone.
 */
package com.emc.brsue.raven.flrapi

import java.net.URL
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.Date

import com.emc.brsue.raven.util.Service

import scala.collection.mutable

object RecoveryMonitor {
  /**
   * If no service is registered, every caller gets the one shared InMemoryRecoveryMonitor object.
   */
  def apply(): RecoveryMonitor = Service[RecoveryMonitor] getOrElse InMemoryRecoveryMonitor

  def apply(recoveryId: String): Option[RecoveryStatus] = apply().apply(recoveryId)
}
trait RecoveryMonitor {
  /**
   * Returns the status of the specified recovery ID
   * @param recoveryId The recovery ID
   * @return the status
   */
  def apply(recoveryId: String): Option[RecoveryStatus]

  /**
   * Updates or creates the status
   * @param status the status object
   */
  protected def apply(status: RecoveryStatus) : Unit

  /**
   * Starts a recovery
   * @param status The RecoveryStatus
   */
  def start(status: RecoveryStatus): Unit = {
      apply(status)
  }

  /**
   * Updates an existing status marking the file successfully recovered
   * @param recoveryId The recovery ID
   * @param path the recovered path
   */
  def successful(recoveryId: String, path: String, url: URL = null): Unit = RecoveryMonitor.synchronized {
        // If the ID has no status, the Option is empty and nothing is stored. Otherwise the status
        // returned by successful replaces the stored entry.
        apply(recoveryId) map { _ successful(path, url) } map { apply(_) }
  }

  /**
   * Indicates a general recovery errored
   * @param recoveryId The recovery ID
   * @param message the error message
   */
  def error(recoveryId: String, message: String): Unit = error(recoveryId, null, message)

  /**
   * Updates an existing status marking the file recovery errored
   * @param recoveryId The recovery ID
   * @param path the path that failed
   * @param message the error message
   */
  def error(recoveryId: String, path: String, message: String): Unit = RecoveryMonitor.synchronized {
    // A null path stands for a general error that is not tied to one file.
    apply(recoveryId) map { _ error(path, message) } map { apply(_) }
  }

  /**
   * Marks the recovery cancelled
   * @param recoveryId The recovery ID
   */
  def cancel(recoveryId: String): Unit = RecoveryMonitor.synchronized {
    apply(recoveryId) map { _.cancel } map { apply(_) }
  }

  /**
   * Clears a status
   * @param recoveryId The recovery ID
   */
  def clear(recoveryId: String): Unit

  /**
   * Removes all entries before a certain time
   * @param whereOlderThan Removes all entries before a certain time
   */
  def expire(whereOlderThan: Date): Unit
}

object InMemoryRecoveryMonitor extends InMemoryRecoveryMonitor

trait InMemoryRecoveryMonitor extends RecoveryMonitor {
  //TODO: Replace by Cache
  private val recoveryStats = mutable.Map[String, RecoveryStatus]()

  private val lock = new ReentrantReadWriteLock()

  /**
   * The finally block releases the lock even when f throws.
   */
  private def readLock[T](f: => T): T = {
    lock.readLock().lock()
    try { f }
    finally { lock.readLock.unlock() }
  }

  private def writeLock[T](f: => T): T = {
    lock.writeLock().lock()
    try { f }
    finally { lock.writeLock.unlock() }
  }

  override def apply(recoveryId: String): Option[RecoveryStatus] = readLock(recoveryStats get recoveryId)

  /**
   * Stores the status under its own recoveryId, replacing any earlier status for that ID.
   */
  override protected def apply(status: RecoveryStatus): Unit = writeLock(recoveryStats += status.recoveryId -> status)

  override def clear(recoveryId: String): Unit = writeLock(recoveryStats -= recoveryId)

  /**
   * The IDs are collected first and then removed, so the map is not changed while it is being
   * read. Because before is strict, an entry updated exactly at the cutoff is kept.
   */
  override def expire(whereOlderThan: Date): Unit = writeLock(
    recoveryStats --= (
      recoveryStats collect { case (recoveryId, rs) if rs.updated before whereOlderThan => recoveryId}
    )
  )
}
