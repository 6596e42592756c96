/*
 * Stores and reads RecoveryStatus records through the query DSL. Every access goes through one
 * read-write lock kept in the companion object. Lookups share the read lock and can run together,
 * while puts, deletes and expiry take the exclusive write lock. A startup hook calls
 * RecoveryStatus.ensure only when the configured monitor is this database implementation.
 */
package com.emc.brsue.raven.flrapi.db

import java.util.Date
import java.util.concurrent.locks.ReentrantReadWriteLock

import com.emc.brsue.raven.dbstore.QueryDSL._
import com.emc.brsue.raven.flrapi.{RecoveryMonitor, RecoveryStatus}
import com.emc.brsue.raven.util.StartupService

class DbRecoveryMonitorStartup extends StartupService {
  override def startup() =
    // When RecoveryMonitor() returns another implementation, startup does nothing.
    if (RecoveryMonitor().isInstanceOf[DbRecoveryMonitor]) {
      RecoveryStatus.ensure
    }
}

object DbRecoveryMonitor {
  /**
   * This lock belongs to the object, so separate monitor instances still serialize their writes
   * against each other.
   */
  private val lock = new ReentrantReadWriteLock
  /**
   * Runs f under the read lock; the finally block releases the lock even when f throws.
   */
  private def readLock[T](f: => T): T = {
    lock.readLock.lock
    try {
      f
    } finally {
      lock.readLock().unlock()
    }
  }

  private def writeLock[T](f: => T): T = {
    lock.writeLock().lock()
    try {
      f
    } finally {
      lock.writeLock().unlock()
    }
  }
}

class DbRecoveryMonitor extends RecoveryMonitor {

  /**
    * get the current current status for a given recovery
    *
    * @param recoveryId the ID of the recovery to query
    * @return `Some(RecoveryStatus)` with the given status or
    *         `None` if none are known
    */
  override def apply(recoveryId: String): Option[RecoveryStatus] = DbRecoveryMonitor.readLock { RecoveryStatus.query("recoveryId" is recoveryId).headOption }
  // store the given status
  override protected def apply(status: RecoveryStatus): Unit = DbRecoveryMonitor.writeLock { status.put }

  /**
    * Remove data about the specified recovery
    *
    * @param recoveryId the ID of the recovery data to remove
    */
  override def clear(recoveryId: String): Unit = DbRecoveryMonitor.writeLock { RecoveryStatus.delete("recoveryId" is recoveryId) }

  /**
    * Remove recovery data where the updated stamp is older than a given Date
    *
    * @param whereOlderThan the date to check updated against
    */
  override def expire(whereOlderThan: Date): Unit = DbRecoveryMonitor.writeLock { RecoveryStatus.delete("updated" lt whereOlderThan) }
}
