/*
 * Wraps a Typesafe Config with short typed getters that read the path directly, so a missing or
 * mistyped path throws from the library.
 */
package com.emc.brsue.raven.conf

import com.typesafe.config._

import scala.concurrent.duration._

class ConfigLike(val config: Config) {

  def config (path : String) : ConfigLike =
    new ConfigLike(config.getConfig(path))

  def hasPath(path: String) : Boolean = config.hasPath(path)

  def string(path: String): String = config.getString(path)

  def int(path: String): Int = config.getInt(path)

  def long(path: String) : Long = config.getLong(path)

  def double(path: String) : Double = config.getDouble(path)

  def boolean(path: String): Boolean = config.getBoolean(path)

  def millis(path: String): Long = config.getMilliseconds(path)

  def duration(path: String) : FiniteDuration = millis(path).millis

  /**
   * Paths in this wrapper win; other only supplies the paths this one lacks.
   */
  def withFallback(other: ConfigLike) : ConfigLike =
    new ConfigLike(config.withFallback(other.config))
}
