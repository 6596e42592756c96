/*
 * Builds the implicit lift-json Formats: dates are read and written through xsd:dateTime, and
 * Joda-Time, URL and URI serializers are added.
 */
package com.emc.brsue.raven.json

import java.util.{ Calendar, Date, TimeZone }
import javax.xml.bind.DatatypeConverter

import net.liftweb.json.ext.JodaTimeSerializers
import net.liftweb.json.{ DateFormat, DefaultFormats, Formats }

import scala.util.Try

object JsonFormats {

  // Dates are read and written as xsd:dateTime, written in UTC
  private val defaultFormats = new DefaultFormats {
    override val dateFormat = new DateFormat {
      // A string that fails to parse yields None instead of throwing.
      def parse(s: String) = Try(DatatypeConverter.parseDateTime(s).getTime).toOption

      def format(d: Date) = {
        val c = Calendar.getInstance
        c.setTime(d)
        c.setTimeZone(TimeZone.getTimeZone("UTC"))
        DatatypeConverter.printDateTime(c)
      }
    }
  }

  /**
   * The Joda, URL and URI serializers are appended to the defaults that carry the custom date
   * format.
   */
  implicit val jsonFormats: Formats = defaultFormats ++ JodaTimeSerializers.all + UrlSerializer + UriSerializer
}
