/*
 * Finds the directory the running code was loaded from, keeps a hidden subdirectory beneath it,
 * and makes sure that subdirectory holds a PEM private key and a self-signed certificate.
 * checkGenerateCerts is the entry point. It resolves paths through homeDir, flrDir, certFile and
 * privKeyFile, which recompute from the code location on every call. It calls
 * generateSelfSignedRSAKeyAndCert, which builds an RSA pair and certificate with the Bouncy Castle
 * provider registered when the object initialises, then writes both through writePem, so the two
 * files are always replaced together.
 */
package com.emc.brsue.raven

import java.io.{File, FileOutputStream, OutputStreamWriter}
import java.math.BigInteger
import java.net.URLDecoder
import java.security.{KeyPairGenerator, Security, SecureRandom}
import java.util.Date
import javax.security.auth.x500.X500Principal

import com.emc.brsue.raven.log.Logger
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMWriter
import org.bouncycastle.x509.X509V1CertificateGenerator

object CertUtils {

  val privKeyFilename = "private-key.pem"
  val certFilename = "cert.pem"
  val flrHiddenDirName = ".flr"

  private[this] val log = Logger(this)

  // Runs once when the object is first used; the "BC" provider lookups during key and certificate
  // generation depend on it.
  Security.addProvider(new BouncyCastleProvider())

  /**
   * One day back: 24 * 60 * 60 * 1000 = 86,400,000 ms before load time.
   */
  val validityBeginDate = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)
  /**
   * The Long literal keeps 10 * 365 days in ms (315,360,000,000) from overflowing Int; leap days
   * are ignored.
   */
  val validityEndDate = new Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000)

  def homeDir(): File = {
    // The code source location is a URL path, so characters such as spaces arrive escaped as %20
    // and must be decoded into a real file path.
    val path = URLDecoder.decode(
      CertUtils.getClass.getProtectionDomain.getCodeSource.getLocation.getPath, "UTF-8")
    val homeLocation = new File(path)
    log.debug(s"home location is ${homeLocation.getAbsolutePath}")
    // For example /opt/app/libs/raven.jar resolves to /opt/app/libs.
    if (homeLocation.getName.endsWith(".jar")) {
      //if it's a jar then we're insider /libs
      homeLocation.getParentFile
    } else {
      //we're in the classes dir in an IDE
      homeLocation
    }
  }

  def flrDir: File = {
    new File(s"${homeDir().getAbsolutePath}${File.separator}$flrHiddenDirName")
  }

  def certFile: File = {
    new File(s"${flrDir.getAbsolutePath}${File.separator}$certFilename")
  }

  def privKeyFile: File = {
    new File(s"${flrDir.getAbsolutePath}${File.separator}$privKeyFilename")
  }

  def checkGenerateCerts(): Unit = {
    //see if flrDir exists under home
    if (!flrDir.exists()) {
      // if it doesn't create it
      flrDir.mkdir()
      log.debug(s"created ${flrDir.getAbsolutePath}")
      //generate the certificates then
      generateSelfSignedRSAKeyAndCert(flrDir)
    } //if .flr exists see if certificates exist
    else if (!certFile.exists() || !privKeyFile.exists()) {
      //if one doesn't exist then generate them
      generateSelfSignedRSAKeyAndCert(flrDir)
    } else {
      //certificates already exist
      log.info("certificates exist")
    }
  }

  /**
   * Generates a self signed RSA Key and cert
   * @param dest The destination path
   */
  def generateSelfSignedRSAKeyAndCert(dest:File): Unit = {
    log.info(s"generating server cert and private key in $dest")
    // mkdirs also creates missing parents; its boolean result is only logged.
    if (!dest.exists()) {
      log.warn(s"$dest doesn't exist, attempting to create")
      val result = dest.mkdirs()
      log.debug(s"result of mkdirs $result")
    }
    val validityBeginDate = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)
    val validityEndDate = new Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000)

    // GENERATE THE PUBLIC/PRIVATE RSA KEY PAIR
    val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC")
    // 2048-bit key seeded from a fresh SecureRandom.
    keyPairGenerator.initialize(2048, new SecureRandom())

    val keyPair = keyPairGenerator.generateKeyPair()

    // GENERATE THE X509 CERTIFICATE
    val dnString = "C=US,ST=Example State,L=Example City,O=Example Corp,OU=Example Division,CN=EXAMPLE HYPERV FLR"
    val certGen = new X509V1CertificateGenerator
    val dnName = new X500Principal(dnString)

    // The serial number is the generation time in milliseconds.
    certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
    certGen.setSubjectDN(dnName)
    // Identical subject and issuer plus signing with the pair's own private key make the
    // certificate self-signed; the V1 generator emits a version 1 certificate with no extensions.
    certGen.setIssuerDN(dnName) // use the same
    certGen.setNotBefore(validityBeginDate)
    certGen.setNotAfter(validityEndDate)
    certGen.setPublicKey(keyPair.getPublic)
    certGen.setSignatureAlgorithm("SHA256WithRSAEncryption")

    val cert = certGen.generate(keyPair.getPrivate, "BC")

    val certFile = new File(s"${dest.getAbsolutePath}${File.separator}$certFilename")
    writePem(certFile,cert)
    val priKeyFile = new File(s"${dest.getAbsolutePath}${File.separator}$privKeyFilename")
    writePem(priKeyFile,keyPair.getPrivate)
  }

  /**
   * Accepts any object PEMWriter can encode, here the certificate and the private key; closing
   * pemWriter also closes the wrapped writer, so the second close has nothing left to release.
   */
  private def writePem(dest:File, pemObject:Any): Unit = {
    val streamWriter = new OutputStreamWriter(new FileOutputStream(dest))
    val pemWriter = new PEMWriter(streamWriter)
    pemWriter.writeObject(pemObject)
    pemWriter.flush()
    pemWriter.close()
    streamWriter.close()
  }

}
