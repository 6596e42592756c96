/*
 * Reads the auth header from each request into an AccessToken for spray routes, and builds the
 * same header for outgoing requests. A missing header gives a 403 Forbidden when authentication is
 * configured as required; otherwise it falls back to NilAccessToken.
 */
package com.emc.brsue.raven.flrapi.rest

import com.emc.brsue.raven.conf.boolean
import com.emc.brsue.raven.flrapi.{AccessToken, NilAccessToken}
import com.emc.brsue.raven.log.Logger
import com.emc.brsue.raven.rest.RavenHttpException
import spray.http.{HttpHeader, HttpHeaders, StatusCodes}
import spray.routing.{Directive1, HttpService}

object AccessTokenDirective {
  val log = Logger(this)
  val authRequired: Boolean = boolean("flrapi.rest.authRequired")
}

trait AccessTokenDirective {
  this: HttpService ⇒

  import AccessTokenDirective.log

  /**
   * This is overridable, so a service mixing in this trait can change the requirement without
   * changing the config value.
   */
  protected def authRequired: Boolean = AccessTokenDirective.authRequired

  val accessTokenHeader: Directive1[AccessToken] = optionalHeaderValueByName(AccessTokenHeader.name).map {
    t: Option[String] ⇒
      log.debug(s"AccessToken: ${t.getOrElse("-unset-")}")
      t.fold[AccessToken]({
        // The throw leaves before NilAccessToken is reached, so a missing header fails only when
        // authRequired is true.
        if (authRequired) throw new RavenHttpException(StatusCodes.Forbidden, AccessTokenHeader.name)
        NilAccessToken
      }) { token => AccessToken(token) }
  }
}

object AccessTokenHeader {
  val name = "X-HypervFLR-Auth"

  def apply(accessToken: AccessToken): HttpHeader = apply(accessToken.accessToken)
  def apply(accessToken: String): HttpHeader = HttpHeaders.RawHeader(name, accessToken)
}
