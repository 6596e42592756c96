/*
 * Response message that pairs an hvSessionId with VM strings, and has a companion built on
 * FlrMessageCompanion.
 */
package com.emc.brsue.raven.flrapi.messaging

import com.emc.brsue.raven.flrapi.VirtualMachine

case class VirtualMachines(hvSessionId: String, vms: List[String]) extends FlrResponseMessage {
	/**
	 * Built once, on first access, with one VirtualMachine per string, in the same order.
	 */
	lazy val instances: List[VirtualMachine] = vms.map(new VirtualMachine(_))
}

object VirtualMachines extends FlrMessageCompanion[VirtualMachines]
