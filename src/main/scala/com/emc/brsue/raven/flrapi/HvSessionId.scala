/*
 * Packs a host and a session ID into one URL-safe Base64 token: apply builds it, the constructor
 * decodes it, and the lazy fields split it back into its two parts.
 */
package com.emc.brsue.raven.flrapi

import org.apache.commons.codec.binary.Base64

/**
 * Handles the composition and decomposition of compound session IDs.
 *
 * @constructor  create a new compound session ID.
 * @param compoundId  the compound session ID to use.
 */
case class HvSessionId(compoundId: String) {

  private val bytes = HvSessionId.dec(compoundId)

  // position of the separator between host and session ID
  private lazy val i = bytes.indexOf(HvSessionId.FS)

  /**
   * Host address component of the compound ID.
   */
  lazy val host = HvSessionId.str(bytes.take(i))

  /**
   * Session ID component of the compound ID.
   */
  lazy val sessionId = HvSessionId.str(bytes.drop(i + 1))

  override def toString: String = compoundId
}

object HvSessionId {

  val FS: Byte = 0x1C

  private def bytes(s: String): Array[Byte] = s.getBytes("UTF-8")
  private def str(b: Array[Byte]): String = new String(b, "UTF-8")
  private def enc(b: Array[Byte]): String = Base64.encodeBase64URLSafeString(b)
  private def dec(s: String): Array[Byte] = Base64.decodeBase64(s)

  def apply(host: String, sessionId: String): HvSessionId = {
    // Host bytes come first, so the first separator byte marks the split when decoding.
    new HvSessionId(enc(bytes(host) ++: (FS +: bytes(sessionId))))
  }
}
