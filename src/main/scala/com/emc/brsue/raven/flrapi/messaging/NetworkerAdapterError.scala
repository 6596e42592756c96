/*
 * Response message carrying an error text plus an optional reason, which defaults to None when
 * omitted.
 */
package com.emc.brsue.raven.flrapi.messaging

case class NetworkerAdapterError(error: String, reason: Option[String] = None) extends FlrResponseMessage

object NetworkerAdapterError extends FlrMessageCompanion[NetworkerAdapterError]
