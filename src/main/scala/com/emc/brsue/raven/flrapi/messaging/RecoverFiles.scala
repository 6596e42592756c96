/*
 * Defines a request to recover a list of paths from a backup of a given date, plus two responses,
 * a per-path result and an acknowledgement, all tied together by session and recover ids.
 */
package com.emc.brsue.raven.flrapi.messaging

object RecoverFilesRequest extends FlrMessageCompanion[RecoverFilesRequest]

case class RecoverFilesRequest(hvSessionId: String, recoverId: String, vmHost: String, backup: java.util.Date, paths: List[String], target: String, location: String) extends FlrRequestMessage {}

object RecoverFilesResult extends FlrMessageCompanion[RecoverFilesResult]

/**
 * Holds one path rather than the request's list, with error set to None when no error is reported.
 */
case class RecoverFilesResult(hvSessionId: String, recoverId: String, path: String, error: Option[String]) extends FlrResponseMessage

object RecoverFilesAck extends FlrMessageCompanion[RecoverFilesAck]

case class RecoverFilesAck(hvSessionId: String, recoverId: String) extends FlrResponseMessage
