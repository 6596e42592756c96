/*
 * Maps case-class messages to and from JSON envelopes, naming each kind by a message type taken
 * from its runtime class. Requests put their decomposed fields under "payload" and can add an
 * "accessToken"; responses carry only the payload. A companion built on FlrMessageCompanion reads
 * the payload back into its case class and, through unapply, matches only messages whose type
 * equals its own.
 */
package com.emc.brsue.raven.flrapi.messaging

import com.emc.brsue.raven.flrapi.AccessToken
import com.emc.brsue.raven.messaging.Message
import net.liftweb.json.JsonDSL._
import net.liftweb.json._
import com.emc.brsue.raven.json.JsonFormats
import com.emc.brsue.raven.json.JsonFormats._

object FlrMessage {
  implicit val jsonFormats: Formats = JsonFormats.jsonFormats

  def messageTypeOf[A: Manifest]: String = messageTypeOf(manifest[A].runtimeClass)
  /**
   * A Manifest or class gives the same name, so sender and matcher agree.
   */
  def messageTypeOf(clazz: Class[_]): String = deCapitalize(cName(clazz))

  private def cName(clazz: Class[_]): String =
    clazz.getSimpleName match {
      // Scala objects have a trailing "$": "ListFiles$" becomes "ListFiles", then "listFiles".
      case n if n.endsWith("$") => n.init
      case n => n
    }

  private def deCapitalize(s: String) = if (s == null || s.isEmpty) s else s"${s.head.toLower}${s.tail}"
}

sealed trait FlrMessage {
  implicit val jsonFormats: Formats = FlrMessage.jsonFormats

  /**
   * Computed once per instance from the concrete runtime class.
   */
  val messageType: String = FlrMessage.messageTypeOf(this.getClass)
}

trait FlrRequestMessage extends FlrMessage with Product {
  def requiresAccessToken = true

  def messageJson(implicit accessToken: AccessToken): JValue = {

    val payload = "payload" -> Extraction.decompose(this)

    // The token is added only when requiresAccessToken is true.
    if(requiresAccessToken) payload ~ ("accessToken" -> accessToken.accessToken) else payload
  }

  def message(implicit accessToken: AccessToken): Message =  Message(messageJson, messageType)
}

object FlrRequestMessage {
  import FlrMessage.jsonFormats

  def accessToken(json: JValue): Option[AccessToken] = (json \ "accessToken").extractOpt[String].map(AccessToken(_))
  def accessToken(m: Message): Option[AccessToken] = accessToken(m.message)
}

trait FlrResponseMessage extends FlrMessage with Product {
  def messageJson: JValue = "payload" -> Extraction.decompose(this)
  def message: Message = Message(messageJson, messageType)
}

object FlrResponseMessage {
  import FlrMessage.jsonFormats

  def serverId(json: JValue): Option[String] = (json \ "serverId").extractOpt[String]
  def serverId(m: Message): Option[String] = serverId(m.message)
}

abstract class FlrMessageCompanion[C <: FlrMessage :Manifest] extends FlrMessage {
  def apply(json: JValue): Option[C] = (json \ "payload").extractOpt[C]

  def apply(m: Message): Option[C] = apply(m.message)

  /**
   * The companion's own class names its type: object Foo ("Foo$") gives "foo", matching case class
   * Foo.
   */
  def unapply(m: Message): Option[C] = if(m != null && m.messageType == messageType) apply(m) else None
}
