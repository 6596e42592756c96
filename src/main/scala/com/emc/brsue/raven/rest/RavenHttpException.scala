/*
 * Exception carrying a spray HTTP status code for catchers to read.
 */
package com.emc.brsue.raven.rest

import spray.http.StatusCode

class RavenHttpException(val statusCode: StatusCode, message: String, cause: Throwable = null)
  extends Exception(message, cause) {

  /**
   * When no message is given, it takes the status code's default message.
   */
  def this(statusCode: StatusCode, cause: Throwable) = this(statusCode, statusCode.defaultMessage, cause)
}
