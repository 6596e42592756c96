/*
 * Puts an implicit AccessToken in scope for implicit parameters in implementing types.
 */
package com.emc.brsue.raven.flrapi

trait HasAccessToken {
  implicit def accessToken: AccessToken
}
