/*
 * Pairs a request, which carries a session id, a VM host, a backup date, a list of paths and a
 * pack flag, with a response that returns VmRecoveryLink entries under the same session id, host
 * and backup date.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.Date
import com.emc.brsue.raven.flrapi.VmRecoveryLink

case class RecoverLinks(hvSessionId: String,
  vmHost: String,
  backup: Date,
  urls: List[VmRecoveryLink])
  extends FlrResponseMessage

object RecoverLinks extends FlrMessageCompanion[RecoverLinks]

case class RecoverLinksRequest(hvSessionId: String,
  vmHost: String,
  backup: Date,
  paths: List[String],
  pack: Boolean)
  extends FlrRequestMessage

object RecoverLinksRequest extends FlrMessageCompanion[RecoverLinksRequest]
