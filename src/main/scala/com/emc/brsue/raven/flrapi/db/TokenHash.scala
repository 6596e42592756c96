/*
 * Hashes access tokens and passwords with PBKDF2 over a caller-supplied salt and returns uppercase
 * hex, using HMAC-SHA256, 600,000 iterations and a 192-bit output. The nil token is first replaced
 * by a random hex string made once per JVM, so its stored hash looks like any other.
 */
package com.emc.brsue.raven.flrapi.db

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import com.emc.brsue.raven.flrapi.{AccessToken, NilAccessToken}

object TokenHash {
    val saltLength = 24 //bytes
    val iterations = 600000
    val hashLength = 192 //bits
    val algorithm = "PBKDF2WithHmacSHA256"

    private[db] def genSalt = {
        val random = new SecureRandom()
        val bytes = new Array[Byte](saltLength)
        random.nextBytes(bytes)
        bytes
    }


    def apply(accessToken: AccessToken, salt: Array[Byte]): String = accessToken match {
        // make it a bit harder to detect a Nil Access Token if looking in the database
        case NilAccessToken => apply(nilAccessTokenToken, salt)
        case AccessToken(token) => apply(token, salt)
    }

    def apply(passwd: String, salt: Array[Byte]): String = apply(passwd.toCharArray, salt)
    def apply(passwd: Array[Char], salt: Array[Byte]): String = {
        val keyFactory = SecretKeyFactory.getInstance(algorithm)
        val spec = new PBEKeySpec(passwd, salt, iterations, hashLength)

        // The 192-bit output is 24 bytes, which gives 48 hex characters.
        bytesToHex(keyFactory.generateSecret(spec).getEncoded)
    }

    private[db] lazy val nilAccessTokenToken = bytesToHex(genSalt)

    /**
     * Each byte becomes two uppercase hex digits; for example, the byte -1 gives FF.
     */
    private def bytesToHex(b: Array[Byte]): String = b.map("%02X" format _).mkString("")
}
