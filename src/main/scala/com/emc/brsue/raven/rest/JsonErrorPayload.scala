/*
 * Error body serialized to JSON: exception class name, message and an optional stack trace.
 */
package com.emc.brsue.raven.rest

case class JsonErrorPayload(error: String, message: String, debug: Option[String])
