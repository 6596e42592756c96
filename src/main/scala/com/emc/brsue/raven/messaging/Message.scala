/*
 * Wraps a JSON payload with a type name and optional metadata, and converts it to and from typed
 * values and UTF-8 bytes.
 */
package com.emc.brsue.raven.messaging

import java.util.Date

import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.{Extraction, Formats, compactRender, parse}

case class Message(message: JValue,
                   messageType: String,
                   timeStamp: Option[Date] = None,
                   replyTo: Option[String] = None,
                   correlationId: Option[String] = None) {
  lazy val rendered = compactRender(message)
  /**
   * This is lazy and built from rendered, so it is encoded once and matches the UTF-8 decoding in
   * the companion apply.
   */
  lazy val bytes = rendered.getBytes("UTF-8")

  def extract[T](implicit formats: Formats, mf: Manifest[T]) : T = message.extract
}

object Message {
  def apply[T: Manifest](a: T)(implicit formats: Formats): Message = {
    // The type name is the runtime class's simple name, so a value of class Foo gives "Foo".
    Message(message = Extraction.decompose(a), messageType = manifest[T].runtimeClass.getSimpleName)
  }

  def apply(bytes: Array[Byte], messageType: String): Message = {
    Message(parse(new String(bytes, "UTF-8")), messageType)
  }
}
