/*
 * Loads two classpath resources through the context class loader: the ASCII art, coloured bright
 * green, and the usage text, coloured line by line after putting the running jar's file name in
 * place of its placeholder.
 */
package com.emc.brsue.raven

import java.io.File

import com.emc.brsue.raven.log.AnsiColors
import com.emc.brsue.raven.util.IO

import scala.io.Source

/**
 * Prepares some basic startup text.
 */
object RavenStartupText {

  val ravenAsciiFileName = "raven-ascii.txt"
  private def ravenArtStream = Thread.currentThread().getContextClassLoader.getResourceAsStream(ravenAsciiFileName)
  lazy val ravenArt: String = {
    IO.closing(Source.fromInputStream(ravenArtStream)) {
      s => AnsiColors.brightGreen(s.mkString)
    }
  }

  val usageFileName = "raven-usage.txt"
  private def usageStream = Thread.currentThread().getContextClassLoader.getResourceAsStream(usageFileName)
  /**
   * Uses the code source's file name when it ends in .jar; otherwise, or with no code source, uses
   * the fixed default.
   */
  val jarName : String = Option(this.getClass.getProtectionDomain.getCodeSource)
    .flatMap { s => Option(s.getLocation) }
    .map { _.getFile }
    .collect { case f if f.endsWith(".jar") => new File(f).getName }
    .getOrElse("hyperv-flr-ui.jar")

  private val IndentedOption = """^(\s+.+)(: .+)$""".r
  private val Indented = """^(\s+.+)$""".r
  lazy val usage: String = {
    IO.closing(Source.fromInputStream(usageStream)) {
      _.getLines()
        .map { _.replace("${JARNAME}", jarName)}
        .map {
            // The greedy first group puts the split at the last ': ', so only the text before it
            // is bright; other indented lines are all bright green, unindented ones plain green.
            case IndentedOption(a,b) => AnsiColors.brightGreen(a) + b
            case Indented(l) => AnsiColors.brightGreen(l)
            case s => AnsiColors.green(s) }
        .mkString("\n")
    }
  }
}
