/*
 * Wraps a two-argument function so repeated calls with the same argument pair reuse a cached
 * result until the ttl, the configured default unless given, expires.
 */
package com.emc.brsue.raven.util

import scala.concurrent.duration._

object Memoize2 {
  def apply[K1, K2, V](f: (K1, K2) => V, ttl: FiniteDuration = Memoize.functionCacheDefaultTTL): (K1, K2) => V =
    new Memoize2(f, ttl)
}
private class Memoize2[K1, K2, V](f: (K1, K2) => V, override val ttl: FiniteDuration)
  extends ((K1, K2) => V) with Memoize[(K1, K2), V] {
  override def apply(k1: K1, k2: K2): V = getOrElseUpdate((k1, k2), () => f(k1, k2))
}
