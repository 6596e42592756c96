/*
 * Covers the util helpers: unpacking tar and tar.gz into a folder, adding a file to an existing
 * jar, IO.closing, the Memoize wrappers, SimpleEnum lookup and JSON, and Service lookup of
 * installed instances. tar builds archives in memory, so no fixture files are needed.
 */
package com.emc.brsue.raven.util

import java.io._
import java.nio.file.Files
import java.util.jar.{JarFile, JarOutputStream}
import java.util.zip.ZipEntry

import com.emc.brsue.raven.json.JsonFormats
import net.liftweb.json.{Extraction, compactRender, parse}
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

/**
 * The private constructor means only the values made in the companion exist.
 */
class Color private(name: String) extends SimpleEnum(name)

object Color extends SimpleEnumContainer[Color] {
  val Red = value("Red")
  val Blue = value("Blue")
}

case class Paint(color: Color)

trait Greeter { def hello: String }
class EnglishGreeter extends Greeter { def hello = "hello" }

/** The utilities. */
class UtilTest {
  /**
   * setSize uses the string's length, which equals its byte count only for single-byte text such
   * as the ASCII used here.
   */
  private def tar(gz: Boolean, entries: (String, String)*): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new TarArchiveOutputStream(if (gz) new GzipCompressorOutputStream(bytes) else bytes)
    for ((name, text) <- entries) {
      val e = new TarArchiveEntry(name)
      e.setSize(text.length)
      out.putArchiveEntry(e)
      out.write(text.getBytes)
      out.closeArchiveEntry()
    }
    // Closing the tar stream also closes the gzip stream beneath it, which finishes the gzip data,
    // so the bytes are read only after this.
    out.close()
    bytes.toByteArray
  }

  private def text(f: File) = new String(Files.readAllBytes(f.toPath))

  @Test def untarKeepsEntriesInsideTheFolder(): Unit = {
    val dir = Files.createTempDirectory("untar").toFile
    val out = new File(dir, "out")
    // The ../evil.txt entry would land beside out, and the check below shows it was not written
    // there.
    ArchiveUtils.untarStream(new ByteArrayInputStream(tar(true, "a/b.txt" -> "b", "../evil.txt" -> "x")), out, isGzipped = true)
    assertEquals("b", text(new File(out, "a/b.txt")))
    assertFalse(new File(dir, "evil.txt").exists)
    val plain = new File(dir, "p.tar")
    Files.write(plain.toPath, tar(false, "c.txt" -> "c"))
    // A plain tar and then a gzipped one are unpacked into the same folder, and both files must be
    // there.
    ArchiveUtils.untarFile(plain, out)
    val tgz = new File(dir, "p.tgz")
    Files.write(tgz.toPath, tar(true, "d.txt" -> "d"))
    ArchiveUtils.untarFile(tgz, out)
    assertEquals("cd", text(new File(out, "c.txt")) + text(new File(out, "d.txt")))
  }

  @Test def addFileToJarFileKeepsTheOldEntries(): Unit = {
    val dir = Files.createTempDirectory("jar").toFile
    val jar = new File(dir, "x.jar")
    IO.closing(new JarOutputStream(new FileOutputStream(jar))) { j => j.putNextEntry(new ZipEntry("old.txt")); j.write(1) }
    val add = new File(dir, "new.conf")
    Files.write(add.toPath, "n".getBytes)
    // The third argument is the folder inside the jar that the new entry goes under.
    ArchiveUtils.addFileToJarFile(jar, add, "conf")
    IO.closing(new JarFile(jar)) { j =>
      assertNotNull(j.getEntry("old.txt"))
      assertNotNull(j.getEntry("conf/new.conf"))
    }
    // a damaged first entry (its data starts after the 30-byte header, the name and the extra field)
    // fails the update and leaves the jar as it was
    val damaged = Files.readAllBytes(jar.toPath)
    // In a zip local header, bytes 26 and 28 are the low bytes of the name length and the extra
    // field length; reading only those is enough while both lengths are under 256.
    damaged(30 + damaged(26) + damaged(28)) = 0xFF.toByte
    Files.write(jar.toPath, damaged)
    try { ArchiveUtils.addFileToJarFile(jar, add); fail() } catch { case _: IOException => }
    // The whole file is compared, so the failed update must not have written anything.
    assertArrayEquals(damaged, Files.readAllBytes(jar.toPath))
  }

  @Test def closingClosesAndKeepsTheResult(): Unit = {
    var closed = 0
    import IO.CloseableBridge
    class Res { def close(): Unit = { closed += 1; throw new IOException("close failed") } }
    // A throwing close does not hide the body's result, a throwing body's exception wins over
    // close's, and close runs both times.
    assertEquals(42, IO.closing(new Res)(_ => 42))
    try { IO.closing(new Res)(_ => throw new IllegalStateException("body")); fail() }
    catch { case e: IllegalStateException => assertEquals("body", e.getMessage) }
    assertEquals(2, closed)
    assertEquals("x", IO.closing(scala.io.Source.fromString("x"))(_.mkString))
  }

  @Test def memoizeCachesUntilTheTtlEnds(): Unit = {
    var calls = 0
    // Memoize0 computes once, so later calls return the cached 1.
    val f0 = Memoize0(() => { calls += 1; calls })
    assertEquals(1, f0()); assertEquals(1, f0())
    // Memoize1 caches per argument for 50 ms: 2 and 3 each compute once, making calls 3, and after
    // 80 ms the entry for 2 has expired, so it computes again and calls reaches 4.
    val f1 = Memoize1((k: Int) => { calls += 1; k * 10 }, 50.millis)
    assertEquals(20, f1(2)); assertEquals(20, f1(2)); assertEquals(30, f1(3))
    assertEquals(3, calls)
    Thread.sleep(80)
    f1(2)
    assertEquals(4, calls)
    // Memoize2 caches on the pair of arguments, so the repeated call does not compute again.
    val f2 = Memoize2((a: Int, b: Int) => { calls += 1; a + b })
    assertEquals(3, f2(1, 2)); assertEquals(3, f2(1, 2))
    assertEquals(5, calls)
    assertEquals(Memoize.functionCacheDefaultTTL, 5.minutes)
  }

  @Test def simpleEnumsLookUpAndSerialize(): Unit = {
    assertEquals(Color.Blue, Color("Blue"))
    // values keeps the order in which the values were declared.
    assertEquals(List("Red", "Blue"), Color.values.map(_.toString).toList)
    implicit val formats = JsonFormats.jsonFormats + Color.jsonSerializer
    // The serializer writes a value as its name string and reads it back the same way.
    assertEquals("""{"color":"Red"}""", compactRender(Extraction.decompose(Paint(Color.Red))))
    assertEquals(Paint(Color.Blue), parse("""{"color":"Blue"}""").extract[Paint])
    try { Color("Green"); fail() } catch { case _: NoSuchElementException => }
  }

  @Test def servicesPreferInstalledInstances(): Unit = {
    // With nothing installed, Service finds no Greeter.
    assertEquals(None, Service[Greeter])
    Service.clear()
    Services.install[Greeter](new EnglishGreeter)
    // Both registries are cleared in finally, so the installed greeter does not leak into other
    // tests.
    try {
      assertEquals(List("hello"), Services[Greeter].map(_.hello).toList)
      assertEquals("hello", Service.get[Greeter].hello)
    } finally { Services.clear(); Service.clear() }
  }
}
