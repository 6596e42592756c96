/*
 * Merges every build-info properties resource on the classpath into one map, groups the keys by
 * the prefix before their first dot, and logs one summary line per module when the startup service
 * runs.
 */
package com.emc.brsue.raven.conf

import java.util.Properties

import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.util.{IO, StartupService}

import scala.collection.JavaConverters._

class BuildInfoLogger extends StartupService {
  override def startup() : Unit = {
    BuildInfoLogger.logInfo.foreach(BuildInfoLogger.log.info(_))
  }
}

object BuildInfoLogger {
  val log = Logger(this)
  val buildInfoFile = string("conf.buildInfoFile")
  val buildInfo: Map[String, String] =
    // Every resource with that name is read; when a key repeats across files, toMap keeps the last
    // value.
    getClass.getClassLoader.getResources(buildInfoFile).asScala
      .flatMap { u =>
        val p = new Properties()
        IO.closing(u.openStream()) { p.load }
        p.asScala
      }.toMap
  val modules = buildInfo.keySet
    .map { _.takeWhile(_ != '.') }
  val logInfo = modules.map { name =>
    val projectVersion = buildInfo.getOrElse(s"$name.projectVersion", "?")
    val repoUrl = buildInfo.getOrElse(s"$name.repoUrl", "?")
    val repoVersion = buildInfo.getOrElse(s"$name.repoVersion", "?")
    val buildTag = buildInfo.getOrElse(s"$name.buildTag", "?")
    val buildUrl = buildInfo.getOrElse(s"$name.buildUrl", "?")
    s"Build info for $name $projectVersion: Repo $repoUrl @ $repoVersion Build $buildTag @ " +
      s"$buildUrl"
  }
}
