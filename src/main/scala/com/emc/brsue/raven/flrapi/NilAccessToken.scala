/*
 * A single shared AccessToken constructed with a null argument.
 */
package com.emc.brsue.raven.flrapi

object NilAccessToken extends AccessToken(null)
