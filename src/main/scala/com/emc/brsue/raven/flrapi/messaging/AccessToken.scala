/*
 * Message types for trading a SAML token for an access token, releasing that token, and
 * acknowledging the release.
 */
package com.emc.brsue.raven.flrapi
package messaging

case class AccessTokenRequest(samlToken: String) extends FlrRequestMessage {
  /**
   * This request is the one that obtains a token, so it is sent without one.
   */
  override def requiresAccessToken: Boolean = false
}
object AccessTokenRequest extends FlrMessageCompanion[AccessTokenRequest]

case class AccessTokenRelease(accessToken: String) extends FlrRequestMessage
object AccessTokenRelease extends FlrMessageCompanion[AccessTokenRelease] {
  /**
   * Builds a release from an AccessToken by taking its token string.
   */
  def apply(accessToken: AccessToken): AccessTokenRelease = {
    AccessTokenRelease(accessToken.accessToken)
  }
}

case class AccessTokenReleaseAck(accessToken: String) extends FlrResponseMessage
object AccessTokenReleaseAck extends FlrMessageCompanion[AccessTokenReleaseAck]

case class AccessTokenResponse(accessToken: String) extends FlrResponseMessage {
  override val messageType: String = AccessTokenResponse.messageType
}
object AccessTokenResponse extends FlrMessageCompanion[AccessTokenResponse] {
  /**
   * The response and its companion share this fixed type name.
   */
  override val messageType: String = "accessToken"
}
