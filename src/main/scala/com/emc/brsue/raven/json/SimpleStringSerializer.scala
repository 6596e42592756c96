/*
 * Maps a type to and from a JSON string through the supplied conversions.
 */
package com.emc.brsue.raven.json

import net.liftweb.json._

import scala.reflect.Manifest

class SimpleStringSerializer[A <: AnyRef : Manifest](fromS: String => A, allowNull: Boolean, toS: A => String = (a: A) => a.toString)
  extends CustomSerializer[A](_ => (
  {
    case JString(s) => fromS(s)
    // JSON null is accepted only when allowNull is set.
    case JNull if allowNull => null.asInstanceOf[A]
  },
  {
    case i: A => JString(toS(i))
  }
))
