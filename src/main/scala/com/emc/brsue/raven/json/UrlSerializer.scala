/*
 * Registers URL and URI as plain JSON strings, both of which accept JSON null.
 */
package com.emc.brsue.raven.json

import java.net.{URI, URL}

case object UrlSerializer extends SimpleStringSerializer[URL](new URL(_), allowNull = true)

case object UriSerializer extends SimpleStringSerializer[URI](new URI(_), allowNull = true)
