/*
 * Caches computed values per key for a fixed time-to-live, with a shared switch that turns caching
 * off everywhere. Implementers supply ttl; getOrElseUpdate returns a stored value while its
 * deadline has time left, otherwise runs the supplier and stores the result with a new deadline.
 */
package com.emc.brsue.raven.util

import com.emc.brsue.raven
import com.emc.brsue.raven.log.Logger

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._

object Memoize {
  private[util] val log = Logger(this)
  val functionCacheDefaultTTL: FiniteDuration = raven.conf.duration("memoize.defaultTTL")
  private[brsue] var enabled = true
}

trait Memoize[K, V] {
  import Memoize._

  private[this] val cache = TrieMap[K, Entry[V]]()
  def ttl: FiniteDuration
  /**
   * Evaluated on each store, so every entry expires ttl after its own computation.
   */
  def deadline: Deadline = Deadline.now + ttl
  def enabled: Boolean = Memoize.enabled

  private[this] case class Entry[V1](expiration: Deadline, v: V1)

  // Returns the cached value while it has not expired, otherwise computes and stores a fresh one.
  def getOrElseUpdate(k: K, f: () => V): V = {
    if (enabled) cache.get(k) match {
      case Some(e) if e.expiration.hasTimeLeft() =>
        log.debug(s"MSMS cache hit for key $k")
        e.v
      case _ =>
        log.debug(s"MSMS memoize cache miss or expired for key $k")
        val v = f()
        cache += k -> Entry(deadline, v)
        v
    }
    else f()
  }
}
