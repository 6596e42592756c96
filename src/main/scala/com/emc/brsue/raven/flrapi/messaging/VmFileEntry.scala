/*
 * Models file and directory entries from VM browse and search replies and turns them into VmFile
 * values. FileEntry derives six attribute flags lazily from an optional set of attribute words.
 * Browse entries hold only a name and need a base path, while search entries already hold the full
 * path.
 */
package com.emc.brsue.raven.flrapi.messaging

import java.util.Date

import com.emc.brsue.raven.flrapi.VmFile

/**
 * container for the VM message type that contains info about a file / directory. 
 * Different operations return different file types
 */
sealed trait FileEntry{
  /**
   * When attrs is None, every flag below is false, just as when the attribute word is absent.
   */
  def attrs: Option[Set[String]]

  /** @return true if the file is archived */
  lazy val isArchived : Boolean = attrs.exists(_.contains("archived"))

  /** @return true if the file is a directory */
  lazy val isDirectory : Boolean = attrs.exists(_.contains("directory"))

  /** @return true if the file is compressed */
  lazy val isCompressed : Boolean = attrs.exists(_.contains("compressed"))

  /** @return true if the file is encrypted */
  lazy val isEncrypted : Boolean = attrs.exists(_.contains("encrypted"))

  /** @return true if the file is hidden */
  lazy val isHidden : Boolean = attrs.exists(_.contains("hidden"))

  /** @return true if the file is read-only */
  lazy val isReadOnly : Boolean = attrs.exists(_.contains("readonly"))
}

case class VmBrowseEntry(name: String, size: Int, cTime: Date, aTime: Date, mTime: Date, override val attrs: Option[Set[String]]) extends FileEntry {

  /**
   * Joins basePath and name with one slash; for name "a.txt", base "" gives "a.txt", "dir/" gives
   * "dir/a.txt" and "dir" gives "dir/a.txt".
   */
  def toVmFile(basePath: String) = {
    val path = basePath match {
      case x if x == "" => name
      case x if x.endsWith("/") => basePath + name
      case default => basePath + "/" + name
    }
    new VmFile(path, size, cTime, aTime, mTime, isDirectory, isReadOnly, isCompressed, isEncrypted, isHidden, isArchived)
  }
}

case class VmSearchEntry(path: String, size: Int, cTime: Date, aTime: Date, mTime: Date, override val attrs: Option[Set[String]]) extends FileEntry {

  /**
   * Lazy, so the VmFile is built on first use and the same instance is returned afterwards.
   */
  lazy val toVmFile = {
    new VmFile(path, size, cTime, aTime, mTime, isDirectory, isReadOnly, isCompressed, isEncrypted, isHidden, isArchived)
  }
}
