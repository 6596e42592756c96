/*
 * Declares, for each file-level-restore resource type, which fields may be selected by name,
 * pairing each name with an accessor on that type. The implicit wrapper lets route code call, for
 * example, params.vmFileSubset to turn request SubsetParams into a typed SubsetSpec.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.flrapi.{Hypervisor, VirtualMachine, VmBackup, VmFile}
import com.emc.brsue.raven.rest.{SubsetParams, SubsetSpec}

object FlrSubsets {
  val hypervisorParams: Seq[(String, (Hypervisor) ⇒ Any)] = Seq(
    "hvHost" -> {
      _.hvHost
    }
  )
  val vmParams: Seq[(String, (VirtualMachine) ⇒ Any)] = Seq(
    "vmHost" -> {
      _.vmHost
    }
  )
  val vmBackupParams: Seq[(String, (VmBackup) ⇒ Any)] = Seq(
    "backup" -> {
      _.backup
    }
  )
  /**
   * Each name maps to exactly one VmFile accessor, so a new selectable field needs its own entry
   * here.
   */
  val vmFileParams: Seq[(String, (VmFile) ⇒ Any)] = Seq(
    "path" -> {
      _.path
    },
    "size" -> {
      _.size
    },
    "cTime" -> {
      _.cTime
    },
    "aTime" -> {
      _.aTime
    },
    "mTime" -> {
      _.mTime
    },
    "isDirectory" -> {
      _.isDirectory
    },
    "isReadOnly" -> {
      _.isReadOnly
    },
    "isCompressed" -> {
      _.isCompressed
    },
    "isEncrypted" -> {
      _.isEncrypted
    },
    "isHidden" -> {
      _.isHidden
    },
    "isArchived" -> {
      _.isArchived
    }
  )

  /**
   * Lazy vals build each spec only when it is first used, at most once per wrapped SubsetParams
   * instance.
   */
  implicit class FlrSubsets(subsetParams: SubsetParams) {

    lazy val hypervisorSubset: SubsetSpec[Hypervisor] = subsetParams.subsetSpec(hypervisorParams: _*)
    lazy val vmSubset: SubsetSpec[VirtualMachine] = subsetParams.subsetSpec(vmParams: _*)
    lazy val vmBackupSubset: SubsetSpec[VmBackup] = subsetParams.subsetSpec(vmBackupParams: _*)
    lazy val vmFileSubset: SubsetSpec[VmFile] = subsetParams.subsetSpec(vmFileParams: _*)
  }

}
