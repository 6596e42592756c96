/*
 * Covers CertUtils, which generates the UI certificate and key once and regenerates them when the
 * certificate file is missing, and NodeServiceImpl, which runs the UI process. The UI must serve
 * over HTTPS, come back after being killed, and stay down after shutdown.
 */
package com.emc.brsue.raven

import java.nio.file.Files
import java.security.cert.{CertificateFactory, X509Certificate}

import com.emc.brsue.raven.TestSupport._
import org.junit.Assert._
import org.junit.Test

import scala.sys.process._
import scala.util.Try

/** The UI bundle unpacked and run by NodeServiceImpl, and the certificate it serves. */
class NodeServiceTest {
  private def bytes(f: java.io.File) = Files.readAllBytes(f.toPath).toSeq

  /**
   * A second call leaves both files byte-for-byte unchanged. Deleting only the certificate
   * produces a new key as well.
   */
  @Test def certificatesAreMadeOnceAndRemadeWhenMissing(): Unit = {
    CertUtils.checkGenerateCerts()
    val (cert, key) = (bytes(CertUtils.certFile), bytes(CertUtils.privKeyFile))
    CertUtils.checkGenerateCerts()
    assertEquals((cert, key), (bytes(CertUtils.certFile), bytes(CertUtils.privKeyFile)))
    CertUtils.certFile.delete()
    CertUtils.checkGenerateCerts()
    assertNotEquals(key, bytes(CertUtils.privKeyFile))
    val x509 = CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(CertUtils.certFile.toPath))
      .asInstanceOf[X509Certificate]
    assertEquals(x509.getSubjectX500Principal, x509.getIssuerX500Principal)
    // verify throws unless the certificate's own public key checks its signature; together with
    // equal subject and issuer, this shows the certificate is self-signed.
    x509.verify(x509.getPublicKey)
    assertTrue(x509.getSubjectX500Principal.getName.contains("CN=EXAMPLE HYPERV FLR"))
  }

  @Test def uiStartsIsRestartedWhenKilledAndStopsOnShutdown(): Unit = {
    val node = NodeServiceImpl.factory
    val arch = sys.props("os.arch")
    // os.arch is changed only while startup runs and is restored in finally, even if startup
    // throws.
    sys.props("os.arch") = "aarch64"
    try node.startup() finally sys.props("os.arch") = arch
    try {
      assertTrue(https(18443).body.contains("Raven file-level restore"))
      // pkill -f matches full command lines containing "--port=18443". The "--" stops pkill from
      // reading that pattern as its own option, and exit status 0 means at least one process
      // matched.
      assertEquals(0, Seq("pkill", "-f", "--", "--port=18443").!)
      eventually(5) { assertTrue(Try(https(18443)).isFailure) }
      assertEquals(200, eventually(20)(https(18443)).code)
    } finally node.shutdown()
    eventually(5) { assertTrue(Try(https(18443)).isFailure) }
    // Checking again 2s after the port went down catches a restart that happens after shutdown.
    Thread.sleep(2000)
    assertTrue(Try(https(18443)).isFailure)
  }
}
