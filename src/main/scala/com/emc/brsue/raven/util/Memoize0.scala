/*
 * Wraps a zero-argument function so the Memoize trait caches its result under one constant key.
 */
package com.emc.brsue.raven.util

import scala.concurrent.duration.FiniteDuration

private class Memoize0[V](f: () => V, override val ttl: FiniteDuration) extends (() => V) with Memoize[Memoize.type, V] {
  // the Memoize object serves as the single cache key
  def apply(): V = getOrElseUpdate(Memoize, f)
}

object Memoize0 {
  /**
   * Returns the wrapper typed as a plain function, with ttl defaulting to
   * Memoize.functionCacheDefaultTTL.
   */
  def apply[V](f: () => V, ttl: FiniteDuration = Memoize.functionCacheDefaultTTL): () => V = new Memoize0(f, ttl)
}
