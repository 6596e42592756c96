/*
 * Wraps a token string in a typed case class with value equality.
 */
package com.emc.brsue.raven.flrapi

case class AccessToken(accessToken: String)
