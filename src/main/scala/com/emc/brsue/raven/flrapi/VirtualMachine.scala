package com.emc.brsue.raven.flrapi

/**
 * Abstraction representing a Virtual Machine
 * @param vmHost - name or IP of the VM host
 */
case class VirtualMachine(vmHost: String, rootPaths: Option[List[String]] = None)
