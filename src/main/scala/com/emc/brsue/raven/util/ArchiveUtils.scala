/*
 * Extracts tar archives, gzipped or not, from files or streams into a directory, and rewrites a
 * jar with one extra file added. Both untar entry points turn their input into a
 * TarArchiveInputStream through tarStream and close it through IO.closing. The stream goes to
 * untar, which walks the entries recursively and uses entryFile to keep every written path under
 * the output directory. Jar updating builds a full copy in the temp directory, then copies it back
 * over the original.
 */
package com.emc.brsue.raven.util

import java.io._
import java.util.jar.{JarEntry, JarFile, JarOutputStream}

import com.emc.brsue.raven.log.Logger
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.io.{FileUtils, IOUtils}

import scala.annotation.tailrec
import scala.collection.JavaConverters._

/**
 * Utilities for decompressing tar or tgz archives and for adding files to jar files.
 */
object ArchiveUtils {
  private val log = Logger(this)

  private val tgzExts = List(".tar.gz", ".tgz")
  /**
   * Matching is by case-sensitive suffix, so "data.tar.gz" counts as gzipped while "data.tar" and
   * "DATA.TGZ" are read as plain tar.
   */
  private def isTGZ(fileName: String) = tgzExts.exists(fileName.endsWith(_))

  def untarFile(tarFile: File, outputDir: File): Unit = untarFile(tarFile, outputDir, isTGZ(tarFile.getName))

  def untarFile(tarFile: File, outputDir: File, isGzipped: Boolean): Unit = {
    log.debug(s"untarring $tarFile into $outputDir")
    IO.closing(tarStream(tarFile, isGzipped)) { untar(_, outputDir) }
  }

  def untarStream(in: InputStream, outputDir: File, isGzipped: Boolean = false): Unit = {
    log.debug(s"untarring into $outputDir")
    IO.closing(tarStream(in, isGzipped)) { untar(_, outputDir) }
  }

  // Wraps a file or stream as a tar stream, gunzipping it first when asked to
  private[util] def tarStream(in: AnyRef, isGzipped: Boolean = false): TarArchiveInputStream = {
    // Case order matters: a GzipCompressorInputStream is also an InputStream, so it must match
    // before the isGzipped case or it would be gunzipped twice. A File "a.tgz" with isGzipped true
    // becomes FileInputStream, then GzipCompressorInputStream, then TarArchiveInputStream. Any
    // other type raises a MatchError.
    in match {
      case x: TarArchiveInputStream => x
      case g: GzipCompressorInputStream => new TarArchiveInputStream(g)
      case s: InputStream if isGzipped => tarStream(new GzipCompressorInputStream(s), isGzipped = false)
      case b: BufferedInputStream => new TarArchiveInputStream(b)
      case s: InputStream => tarStream(new BufferedInputStream(s), isGzipped = false)
      case f: File => tarStream(new FileInputStream(f), isGzipped)
    }
  }

  def addFileToJarFile(inputFile: File, fileToAdd: File, destinationPathInJar: String = ""): Unit = {
    val newJarTmpFile = new File(sys.props.getOrElse("java.io.tmpdir", "/tmp") + File.separator + "TMP-" + inputFile.getName)
    FileUtils.deleteQuietly(newJarTmpFile)

    case class CloseMulti(inputJarFile: JarFile, newJarTmpOS: JarOutputStream) extends Closeable {
      override def close(): Unit = {
        inputJarFile.close()
        newJarTmpOS.close()
      }
    }

    // CloseMulti lets one IO.closing call close both; closing the JarOutputStream is what finishes
    // the temp jar.
    val closables = CloseMulti(new JarFile(inputFile), new JarOutputStream(new BufferedOutputStream(new FileOutputStream(newJarTmpFile))))

    IO.closing(closables) { cl =>
      //Copy the input jar file to the temp output Jar file
      for (e <- cl.inputJarFile.entries().asScala) {
        // An entry that fails to copy is logged and fails the whole update, so the original jar is
        // left as it was.
        try {
          val is = cl.inputJarFile.getInputStream(e)
          cl.newJarTmpOS.putNextEntry(e)
          IO.closing(is) { IOUtils.copy(_, cl.newJarTmpOS) }
        } catch { case ex: Throwable =>
          log.warn(s"error copying jar entry $e to new jar file", ex)
          throw ex
        }
      }

      //Now insert the desired destination file
      val newJarEntry = if (destinationPathInJar.isEmpty) new JarEntry(fileToAdd.getName)
                        else new JarEntry(s"$destinationPathInJar/${fileToAdd.getName}")

      // With destinationPathInJar "lib" and file "x.conf" the entry is "lib/x.conf"; an empty path
      // puts it at the jar root.
      cl.newJarTmpOS.putNextEntry(newJarEntry)
      IO.closing(new BufferedInputStream(new FileInputStream(fileToAdd))) { IOUtils.copy(_, cl.newJarTmpOS) }
    }

    // This runs after IO.closing has closed the output stream, so the temp jar being copied is
    // complete.
    FileUtils.copyFile(newJarTmpFile, inputFile)
  }

  @tailrec
  private def untar(in: TarArchiveInputStream, outputDir: File): Unit = {
    // Apart from the NPE below, an exception while reading the next header is logged and rethrown,
    // so a truncated or corrupt archive fails the extraction.
    val entry = try in match {
      case null => null
      case nonnull => nonnull.getNextTarEntry
    } catch {
      case n: NullPointerException =>
        log.warn("getNextTarEntry threw an NPE, so we're done with this archive")
        null
      case e: Throwable =>
        log.error("caught exception in untar", e)
        throw e
    }

    if (entry != null) {
      entryFile(outputDir, entry.getName) match {
        case None =>
          log.warn(s"skipping tar entry ${entry.getName} that lies outside $outputDir")
        case Some(dir) if entry.isDirectory =>
          dir.mkdirs()
        case Some(tarEntryFile) =>
          log.debug(s"extracting ${entry.getName} to $tarEntryFile")
          tarEntryFile.getParentFile.mkdirs() //in case the tar ordering has the file before the directory?
          // The copy reads only to the end of the current entry, and in is left open for the next
          // recursive call.
          IO.closing(new BufferedOutputStream(new FileOutputStream(tarEntryFile))) { IOUtils.copy(in, _) }
      }
      untar(in, outputDir)
    }
  }

  // Resolves a tar entry name against outputDir, yielding None when it would land outside of it
  private def entryFile(outputDir: File, name: String): Option[File] = {
    val target = new File(outputDir, name)
    val base = new File(outputDir, "").getCanonicalFile.toPath
    val resolved = target.getCanonicalFile.toPath
    // For outputDir "/out", the name "../etc/x" resolves to "/etc/x", which is outside "/out", so
    // the result is None.
    if (resolved.startsWith(base)) Some(target) else None
  }
}
