package com.emc.brsue.raven.flrapi

import java.util.Date

/**
 * Abstraction representing a Virtual Machine backup
 *
 * @param vmHost - name or IP of Vm
 * @param backup - date of backup
 */
case class VmBackup(vmHost: String, backup: Date, rootPaths: Option[List[String]] = None)
