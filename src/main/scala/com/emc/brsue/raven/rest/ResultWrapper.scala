/*
 * Wraps either a collection of results or a single result together with an optional grand total
 * and flags for more pages or overflow; map transforms the items and keeps those fields.
 */
package com.emc.brsue.raven.rest

case class ResultWrapper[A] (payload : Traversable[A], grandTotal : Option[Int] = None,
                        hasMore : Boolean = false, overflow : Boolean = false) {
  def map[B](f : A => B) = copy[B]( payload.map[B, Traversable[B]]( f ), grandTotal, hasMore, overflow )
  def size = payload.size
}

case class ResultWrapper1[A] (payload : A, grandTotal : Option[Int] = Some(1),
                              hasMore : Boolean = false, overflow : Boolean = false)
