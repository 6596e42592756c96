/*
 * Two distinct exception types, each with a message and an optional cause that defaults to null.
 */
package com.emc.brsue.raven.flrapi

class FlrMessagingException(message: String, cause: Throwable = null) extends Exception(message, cause)

class AuthorizationFailedException(message: String, cause: Throwable = null) extends Exception(message, cause)
