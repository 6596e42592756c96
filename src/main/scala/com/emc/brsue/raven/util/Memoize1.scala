/*
 * Caches a one-argument function's results per argument through the Memoize trait.
 */
package com.emc.brsue.raven.util

import scala.concurrent.duration.FiniteDuration

private class Memoize1[K, V](f: K => V, override val ttl: FiniteDuration) extends (K => V) with Memoize[K, V] {
  /**
   * f(k) is wrapped in a thunk so that getOrElseUpdate decides whether to run it.
   */
  def apply(k: K): V = getOrElseUpdate(k, () => f(k))
}

object Memoize1 {
  def apply[K, V](f: K => V, ttl: FiniteDuration = Memoize.functionCacheDefaultTTL): K => V = new Memoize1(f, ttl)
}
