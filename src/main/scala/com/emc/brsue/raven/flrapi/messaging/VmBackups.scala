/*
 * Request and response messages for listing one VM host's backup dates, with the response able to
 * turn those dates into VmBackup values.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.Date

import com.emc.brsue.raven.flrapi.VmBackup

case class VmBackups(hvSessionId: String, vmHost: String, backups: List[Date]) extends FlrResponseMessage {
  /**
   * Built only on first use and then reused, pairing each date with this response's vmHost.
   */
  lazy val instances = backups.map(d ⇒ VmBackup(vmHost, d))
}

object VmBackups extends FlrMessageCompanion[VmBackups]

case class VmBackupsRequest(hvSessionId: String,
                            vmHost: String,
                            startTime: Option[Date],
                            endTime: Option[Date]) extends FlrRequestMessage

object VmBackupsRequest extends FlrMessageCompanion[VmBackupsRequest]
