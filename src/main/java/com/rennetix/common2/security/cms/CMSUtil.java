/*
 * Wraps byte arrays and streams in CMS (PKCS#7) envelopes for chosen recipients, optionally
 * signing the content first, and reverses both layers on receipt. On the sending side, signed data
 * is built first and then enveloped, so the signature sits inside the encryption. On the receiving
 * side, the envelope is opened for the recipient that matches the caller's certificate, then each
 * signer is checked against certificates carried in the message. The byte-array and stream
 * variants follow the same layering. Every checked library exception is turned into a
 * SecurityException whose error code names its category.
 */
package com.rennetix.common2.security.cms;

import com.rennetix.common2.security.DecryptBytes;
import com.rennetix.common2.security.DecryptResult;
import com.rennetix.common2.security.SecurityErrorCode;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.util.IOUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final public class CMSUtil {

  /**
   * No instances: every member is static and shares the provider registration done at class load.
   */
  private CMSUtil(){}

  /**
   * Size of each read/write chunk in the stream copy loops, and the buffer size given to both
   * stream generators.
   */
  public static final int BUFFER_SIZE = 20000;
  static {
    // adds the Bouncy castle provider to java security
    if (Security.getProvider("BC") == null) {
      // Registration runs once, when the class loads, and only if no provider named "BC" exists
      // yet. Signature checks and certificate store lookups below ask for "BC" by name and would
      // fail with NoSuchProviderException without it.
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  /**
   * Encrypt the input plain text, generate CMS enveloped data
   *
   * @param plainContent content to be encrypted
   * @param encryptCerts the receivers certificates
   * @return the CMS enveloped data byte array
   */
  public static byte[] encrypt(byte[] plainContent, List<? extends Certificate> encryptCerts)
      throws SecurityException {
    // default algorithm RC2_CBC
    String algorithm = CMSEnvelopedDataGenerator.RC2_CBC;
    // Created before the work starts and reused by every catch branch. Only its error code differs
    // between failures, and the stack trace of the cause is printed first.
    SecurityException se = new SecurityException();

    try {
      // Content is encrypted with RC2_CBC through the "SunJCE" provider, so that provider must be
      // installed for generate to succeed. Each recipient gets its own key-transport entry, and
      // any one of their private keys can open the result.
      CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();
      for (Certificate cert : encryptCerts) {
        // Every list element must be an X509Certificate, or this cast throws.
        fact.addKeyTransRecipient((X509Certificate) cert);
      }
      // generate a CMSEnvelopedData object use the algorithm specified
      CMSEnvelopedData d = fact.generate(new CMSProcessableByteArray(plainContent), algorithm, "SunJCE");

      // Returns the DER encoding of the whole envelope, which decrypt and decryptAndVerify accept
      // as their input.
      return d.getEncoded();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    } catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    }
  }

  /**
   * Signs the input data and encrypts the signed CMS data
   *
   * @param plainText    content to be encrypted and signed
   * @param key          the private key of the sender
   * @param signerCert   the certificate that comes from the sender
   * @param provider     String value showing the crypto provider
   * @param encryptCerts List<Certificate> value containing the receivers certificates
   * @return signed and encrypted contents
   * @throws SecurityException
   */
  public static byte[] signAndEncrypt(byte[] plainText,
                                      PrivateKey key, Certificate signerCert,
                                      String provider, List<? extends Certificate> encryptCerts)
      throws SecurityException {
    SecurityException se = new SecurityException();
    try {
      // The signer certificate is put into the signed data so the receiver can find the verifying
      // key by the signer's identifier, as decryptAndVerify and readSignedStream do.
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      certList.add((X509Certificate) signerCert);
      // A "Collection" CertStore holding just the sender's certificate, so the signed data carries
      // exactly one certificate.
      CertStore certs = CertStore.getInstance("Collection",
          new CollectionCertStoreParameters(certList));
      // generator setup
      gen.addSigner(key, (X509Certificate) signerCert, CMSSignedGenerator.DIGEST_SHA1);
      // The signer uses SHA-1 as its digest, and its signature is made with the named provider.
      gen.addCertificatesAndCRLs(certs);
      // generate the signed document
      CMSSignedData signedData = gen.generate(new CMSProcessableByteArray(plainText), true, provider);
      // The true flag keeps the content inside the signed structure, so the receiver gets the data
      // back from the signed layer instead of needing it separately. The encoded signed data then
      // becomes the plaintext of encrypt, giving encrypt(sign(content)).
      return encrypt(signedData.getEncoded(), encryptCerts);

    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (CertStoreException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERTSTORE_ERROR);
      throw se;
    } catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    } catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    }
  }


  /**
   * decrypt the input
   *
   * @param encryptedText CMS enveloped data
   * @param decryptKey    the receivers key
   * @param decryptCert   the receivers certificate
   * @param provider      String value showing the crypto provider
   * @return the decrypted content
   * @throws SecurityException
   */
  public static byte[] decrypt(byte[] encryptedText, PrivateKey decryptKey,
                               Certificate decryptCert, String provider)
      throws SecurityException {
    SecurityException se = new SecurityException();
    CMSEnvelopedData ced = null;
    try {
      // create a CMS enveloped data object
      try {
        // Any parse failure, whatever its type, becomes CMS_CONTENT_ENCRYPT_INVALID. Malformed
        // input is reported this way instead of as an I/O or CMS error.
        ced = new CMSEnvelopedData(encryptedText);
      } catch (Exception e) {
        e.printStackTrace();
        SecurityException e2 = new SecurityException("Invalid pkcs7 enveloped content! ");
        e2.setErrorCode(SecurityErrorCode.CMS_CONTENT_ENCRYPT_INVALID);
        throw e2;
      }
      // Look up the recipients of PKCS#7 encrypted information
      RecipientInformationStore ris = ced.getRecipientInfos();
      // Recipients are matched by the issuer and serial number of decryptCert, which is how
      // key-transport recipients are identified. The private key is not used for the lookup, so a
      // key that does not belong to decryptCert is only discovered when getContent fails.
      RecipientId recId = new RecipientId();
      recId.setSerialNumber(((X509Certificate) decryptCert).getSerialNumber());
      recId.setIssuer(((X509Certificate) decryptCert).getIssuerX500Principal().getEncoded());

      RecipientInformation ria = ris.get(recId);
      // No entry for this certificate means the message was not enveloped for it. The subject name
      // goes into the message to show which identity was tried.
      if (ria == null) {
        SecurityException e2 = new SecurityException("Decrypt fail . Wrong key : "
            + ((X509Certificate) decryptCert).getSubjectX500Principal());
        e2.setErrorCode(SecurityErrorCode.CMS_DECRYPT_KEY_ERROR);
        throw e2;
      }
      // Unwraps the content key with decryptKey using the named provider, then returns the whole
      // decrypted content as one array.
      return ria.getContent(decryptKey, provider);
    } catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    } catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    }
  }

  /**
   * Decrypts the input and verifies the signatures of the contained signed data
   *
   * @param encryptedText bytes to be decrypted
   * @param decryptKey  the receivers key
   * @param decryptCert the receivers certificate
   * @param provider    String value showing the crypto provider
   * @return the content and the signer certificates
   * @throws SecurityException
   */
  public static DecryptResult decryptAndVerify(byte[] encryptedText, PrivateKey decryptKey,
                                               Certificate decryptCert, String provider)
      throws SecurityException {
    SecurityException se = new SecurityException();
    List<X509Certificate> signerCerts = new ArrayList<X509Certificate>();
    try {
      // Runs the decrypt above first, so envelope errors keep that method's error codes. Only then
      // is the plaintext parsed as signed data.
      byte[] content = decrypt(encryptedText, decryptKey, decryptCert, provider);
      CMSSignedData cdp = null;
      // create cms signed data object
      try {
        // Decrypted bytes that are not valid signed data give CMS_CONTENT_SIGN_INVALID, kept apart
        // from envelope parse errors.
        cdp = new CMSSignedData(content);
      } catch (Exception e) {
        e.printStackTrace();
        SecurityException e2 = new SecurityException(" Invalid pkcs7 signed content! ");
        e2.setErrorCode(SecurityErrorCode.CMS_CONTENT_SIGN_INVALID);
        throw e2;
      }
      // get content from the lower signing layer
      CMSProcessable cs = cdp.getSignedContent();
      // copy the content to a array output stream
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Copies the content held inside the signed data into memory, so the whole message is held
      // in memory while the signers are checked.
      cs.write(bos);
      byte[] contents = bos.toByteArray();
      bos.close();
      // add the signature verification component here
      SignerInformationStore sis = cdp.getSignerInfos();
      // can have multiple signers
      Collection co = sis.getSigners();
      Iterator it = co.iterator();
      // get certificates from cms signed data object
      CertStore certStore = cdp.getCertificatesAndCRLs("Collection", "BC");
      while (it.hasNext()) {
        SignerInformation si = (SignerInformation) it.next();
        // Looks up the signer's certificate by its identifier and uses the first match.
        Collection certCollection = certStore.getCertificates(si.getSID());
        Iterator certIt = certCollection.iterator();
        X509Certificate verifyCert = (X509Certificate) certIt.next();
        // The certificate is added before its signature is checked. If a later check fails, the
        // exception is thrown and the list is never returned.
        signerCerts.add(verifyCert);
        // signer signature verification goes here
        boolean result = si.verify(verifyCert, "BC");
        if (!result) {
          SecurityException e2 = new SecurityException(" Invalid signature !");
          e2.setErrorCode(SecurityErrorCode.CMS_INVALID_SIGNATURE);
          throw e2;
        }
      }
      // Reached only if every signer verified. The content is paired with all signer certificates,
      // listed in the order the signer store gave them.
      return new DecryptBytes(contents, signerCerts);

    } catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    } catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    } catch (CertStoreException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERTSTORE_ERROR);
      throw se;
    } catch (CertificateExpiredException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERT_EXPIRED);
      throw se;
    } catch (CertificateNotYetValidException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERT_NOTYETVALID);
      throw se;
    }
  }

  /**
   * Streaming form of signAndEncrypt. Plain bytes flow through a signing stream, then an
   * encrypting stream, then a buffer, into encryptedStream, so the data is never held whole in
   * memory. The Provider object is used for signing only; content encryption is fixed to RC2_CBC
   * through "SunJCE".
   */
  public static void encrypt(InputStream plainStream, OutputStream encryptedStream,
                             PrivateKey key, Certificate signerCert,
                             Provider provider, List<? extends Certificate> encryptCerts)
      throws SecurityException {
    SecurityException se = new SecurityException();
    // default algorithm RC2_CBC
    String algorithm = CMSEnvelopedDataGenerator.RC2_CBC;
    // OutputStream classes
    OutputStream encryptOutputStream = null;
    OutputStream signOutputStream = null;
    OutputStream bufferedOutputStream = null;
    try {
      // The buffer wraps the caller's stream. Closing it in the finally block also closes
      // encryptedStream, so the caller must not expect to keep writing to it.
      bufferedOutputStream = new BufferedOutputStream(encryptedStream);

      CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
      // The same chunk size is used for both generators and the copy buffer below.
      gen.setBufferSize(BUFFER_SIZE);

      List<X509Certificate> certList = new ArrayList<X509Certificate>();
      certList.add((X509Certificate) signerCert);
      // get certificate store for the sender's certificate
      CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

      // generator setup
      gen.addSigner(key, (X509Certificate) signerCert, CMSSignedDataStreamGenerator.DIGEST_SHA1, provider.getName());
      gen.addCertificatesAndCRLs(certs);

      CMSEnvelopedDataStreamGenerator fact = new CMSEnvelopedDataStreamGenerator();
      fact.setBufferSize(BUFFER_SIZE);

      // add the receiver's certificate
      for (int i = 0; i < encryptCerts.size(); i++) {
        // Each element must be an X509Certificate. Every listed recipient can decrypt the output.
        fact.addKeyTransRecipient((X509Certificate) encryptCerts.get(i));
      }
      // open a output data encryption stream
      encryptOutputStream = fact.open(bufferedOutputStream, algorithm, "SunJCE");

      // open signature stream
      signOutputStream = gen.open(encryptOutputStream, true);

      // start generating signature
      // use a byte array buffer and copy data to the stream
      byte[] buffer = new byte[BUFFER_SIZE];
      int i = -1;
      // read returns the number of bytes filled, from 1 up to BUFFER_SIZE, or -1 at end. Only that
      // many bytes are passed on. For example, a 45000-byte input is written as 20000, 20000 and
      // 5000.
      while ((i = plainStream.read(buffer)) != -1) {
        signOutputStream.write(buffer, 0, i);
      }
    }
    catch (CertStoreException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERTSTORE_ERROR);
      throw se;
    }
    catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    }
    catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;

    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    }
    catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    }
    catch (InvalidKeyException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.INVALID_KEY);
      throw se;
    }
    finally {
      // The close order is needed: the signing stream writes its signer info into the encrypting
      // stream, which then writes its trailer into the buffer, which flushes to encryptedStream.
      // Closing in any other order would cut off the outer structures. These closes also run after
      // an exception, so a partial output may already have been written.
      IOUtil.close(signOutputStream);
      IOUtil.close(encryptOutputStream);
      IOUtil.close(bufferedOutputStream);
    }
  }

  /**
   * Streaming form of decryptAndVerify. Opens the envelope for decryptCert, decrypts the content
   * as it is read, and hands the signed stream to readSignedStream, which writes the plaintext to
   * plainStream and checks the signers. Returns the signer certificates.
   */
  public static List<X509Certificate> decrypt(InputStream encryptedStream,
                                              OutputStream plainStream,
                                              PrivateKey decryptKey, Certificate decryptCert,
                                              Provider provider)
      throws SecurityException {
    SecurityException se = new SecurityException();
    List<X509Certificate> signerCerts = new ArrayList<X509Certificate>();
    InputStream signedStream = null;
    try {
      CMSEnvelopedDataParser ced = null;
      // create a CMS enveloped data object
      try {
        // Any failure to start parsing the envelope becomes CMS_CONTENT_ENCRYPT_INVALID, as in the
        // byte-array decrypt.
        ced = new CMSEnvelopedDataParser(encryptedStream);
      } catch (Exception e) {
        e.printStackTrace();
        SecurityException e2 = new SecurityException(" Invalid pkcs7 enveloped content! ");
        e2.setErrorCode(SecurityErrorCode.CMS_CONTENT_ENCRYPT_INVALID);
        throw e2;
      }
      // look up the recipients of PKCS#7 encrypted information
      RecipientInformationStore ris = ced.getRecipientInfos();
      // Recipients are matched by the issuer and serial number of decryptCert, as in the
      // byte-array decrypt.
      RecipientId recId = new RecipientId();
      recId.setSerialNumber(((X509Certificate) decryptCert).getSerialNumber());
      recId.setIssuer(((X509Certificate) decryptCert).getIssuerX500Principal().getEncoded());
      RecipientInformation ria = ris.get(recId);
      if (ria == null) {
        SecurityException e2 = new SecurityException("Decrypt fail . Wrong key : "
            + ((X509Certificate) decryptCert).getSubjectX500Principal());
        e2.setErrorCode(SecurityErrorCode.CMS_DECRYPT_KEY_ERROR);
        throw e2;
      }
      // The returned stream decrypts as it is read, using the Provider's name. Its input is the
      // rest of encryptedStream, so that stream must stay open until reading ends.
      CMSTypedStream content = ria.getContentStream(decryptKey, provider.getName());
      signedStream = content.getContentStream();
      // By the time this returns, plaintext has already been written to plainStream. If signature
      // checking fails, that written output remains while the call throws.
      signerCerts = readSignedStream(signedStream, plainStream);
    }
    catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    }
    catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    }
    finally {
      // Closes the decrypted stream even on failure. encryptedStream and plainStream are left for
      // the caller to close.
      IOUtil.close(signedStream);
    }
    return signerCerts;
  }

  /**
   * Parses a signed-data stream, copies the encapsulated content to plainStream, then verifies
   * each signer against the certificates in the message. Returns the verified signer certificates
   * in store order.
   */
  private static List<X509Certificate> readSignedStream(InputStream signedStream, OutputStream plainStream)
      throws SecurityException {
    SecurityException se = new SecurityException();
    InputStream is = null;
    List<X509Certificate> signCerts = new ArrayList<X509Certificate>();
    try {
      CMSSignedDataParser cdp = null;
      // create cms signed data object
      try {
        // A stream that does not start as signed data gives CMS_CONTENT_SIGN_INVALID.
        cdp = new CMSSignedDataParser(signedStream);
      } catch (Exception e) {
        e.printStackTrace();
        SecurityException e2 = new SecurityException(" Invalid pkcs7 signed content! ");
        e2.setErrorCode(SecurityErrorCode.CMS_CONTENT_SIGN_INVALID);
        throw e2;
      }
      // get content from the lower signing layer
      CMSTypedStream cs = cdp.getSignedContent();
      // get a input stream to read in smaller chunks of data
      is = cs.getContentStream();

      int i = -1;
      byte[] buffer = new byte[BUFFER_SIZE];
      // The content must be read to its end before getSignerInfos below. In the streamed encoding
      // the signer infos and certificates come after the content, and the digests are computed as
      // the content is read, so verification depends on this loop finishing first.
      while ((i = is.read(buffer)) != -1) {
        plainStream.write(buffer, 0, i);
      }
      // add the signature verification component here
      SignerInformationStore sis = cdp.getSignerInfos();
      // can have multiple signers
      Collection co = sis.getSigners();
      Iterator it = co.iterator();
      // get certificates from cms signed data object
      CertStore certStore = cdp.getCertificatesAndCRLs("Collection", "BC");
      while (it.hasNext()) {
        SignerInformation si = (SignerInformation) it.next();
        Collection certCollection = certStore.getCertificates(si.getSID());
        Iterator certIt = certCollection.iterator();
        // The first certificate matching the signer's identifier is used and recorded before
        // verify is called.
        X509Certificate verifyCert = (X509Certificate) certIt.next();
        signCerts.add(verifyCert);
        // signer signature verification goes here
        boolean result = si.verify(verifyCert, "BC");
        // A false result stops at the first bad signer. The plaintext has already been written
        // out, so callers must treat that output as unverified when this throws.
        if (!result) {
          SecurityException e2 = new SecurityException("Invalid signature !");
          e2.setErrorCode(SecurityErrorCode.CMS_INVALID_SIGNATURE);
          throw e2;
        }
      }
    }
    catch (CertificateExpiredException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERT_EXPIRED);
      throw se;
    }
    catch (CertificateNotYetValidException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERT_NOTYETVALID);
      throw se;
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.PROVIDER_ERROR);
      throw se;
    }
    catch (CMSException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_ERROR);
      throw se;
    }
    catch (CertStoreException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CERTSTORE_ERROR);
      throw se;
    }
    catch (IOException e) {
      e.printStackTrace();
      se.setErrorCode(SecurityErrorCode.CMS_IO_ERROR);
      throw se;
    } finally {
      // Closes only the content stream obtained here. The incoming signedStream is closed by the
      // caller's finally block.
      IOUtil.close(is);
    }
    return signCerts;
  }

}
