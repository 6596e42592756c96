/*
 * Gives every type that mixes this in an implicit ExecutionContext, reusing the one held by
 * Messaging.
 */
package com.emc.brsue.raven.flrapi

import com.emc.brsue.raven.messaging.Messaging

import scala.concurrent.ExecutionContext

trait FlrExecutionContext {
  implicit val executionContext: ExecutionContext = Messaging.executionContext
}
