/*
 * Serves debug endpoints under "debug" that return config entries, system properties, environment
 * variables, JVM memory figures and thread stack traces as JSON. The conf, sysprops and env paths
 * turn entries into KvPair values and filter them with a subset spec built from request
 * parameters, matching on "key" and "value". The runtime and threads paths return a wrapped map
 * unfiltered. The rest.debug "enabled" setting decides whether the route is active.
 */
package com.emc.brsue.raven.rest

import com.emc.brsue.raven.conf.ConfigLike
import com.emc.brsue.raven.log.Logger
import com.typesafe.config.ConfigValue

import scala.collection.JavaConverters._

object DebugRoute {
  val log = Logger(this)
  private val config: ConfigLike = Server.config.config("rest.debug")

  case class KvPair(key: String, value: AnyRef)

  def kvPair(e: (String, AnyRef)): KvPair = KvPair(e._1, e._2)

  /**
   * Unwrapping turns the ConfigValue into a plain Java value, so config entries serialize like the
   * string-valued sources.
   */
  def kvPair(e: java.util.Map.Entry[String, ConfigValue]): KvPair = KvPair(e.getKey, e.getValue.unwrapped)

  def kvSubset(sp: SubsetParams) =
    sp.subsetSpec(
      "key" -> ((kv: KvPair) => kv.key),
      "value" -> ((kv: KvPair) => kv.value)).listSubset

  /**
   * The implicit parameters come from the subsetParams directive wrapping each filtered path.
   */
  def subset(kv: Traversable[KvPair])(implicit sp: SubsetParams) = kvSubset(sp).subset(kv)
}

class DebugRoute extends JsonRouteService with SubsetParamsDirective {

  import com.emc.brsue.raven.rest.DebugRoute._

  override val log = DebugRoute.log

  override val enabled = config.boolean("enabled")

  override def route = pathPrefix("debug") {
    path("conf") {
      subsetParams { implicit sp =>
        complete(subset(com.emc.brsue.raven.conf.config.entrySet.asScala.map(e => kvPair(e))))
      }
    } ~ path("sysprops") {
      subsetParams { implicit sp =>
        complete(subset(sys.props.map(e => kvPair(e))))
      }
    } ~ path("env") {
      subsetParams { implicit sp =>
        complete(subset(sys.env.map(e => kvPair(e))))
      }
    } ~ path("runtime") {
      complete(
        ResultWrapper(
          Map(
            ("totalMemory", sys.runtime.totalMemory),
            ("freeMemory", sys.runtime.freeMemory),
            ("maxMemory", sys.runtime.maxMemory))))
    } ~ path("threads") {
      // Keys join thread name and state, so threads sharing both collapse into one entry, the last
      // one kept by toMap.
      complete(ResultWrapper(sys.allThreads().map(t => (s"${t.getName} (${t.getState})", t.getStackTrace.mkString("\n"))).toMap))
    }
  }
}
