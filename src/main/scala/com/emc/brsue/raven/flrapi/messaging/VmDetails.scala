/*
 * Request and response case classes for VM details, each paired with an FlrMessageCompanion
 * object.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.Date

/**
 * Repeats the request's three fields and adds the paths list.
 */
case class VmDetails( hvSessionId: String, vmHost: String, backup: Option[Date], paths: List[String]) extends FlrResponseMessage
object VmDetails extends FlrMessageCompanion[VmDetails]

case class VmDetailsRequest( hvSessionId: String, vmHost: String, backup: Option[Date] ) extends FlrRequestMessage
object VmDetailsRequest extends FlrMessageCompanion[VmDetailsRequest]
