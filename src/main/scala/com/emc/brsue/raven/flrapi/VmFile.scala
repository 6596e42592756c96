package com.emc.brsue.raven.flrapi

import java.util.Date

/**
 * Description of the file on a VM
 */
case class VmFile(path: String, size: Int, cTime: Date, aTime: Date, mTime: Date,
                  isDirectory: Boolean = false, isReadOnly: Boolean = false, isCompressed: Boolean = false,
                  isEncrypted: Boolean = false, isHidden: Boolean = false, isArchived: Boolean = false) {
}
