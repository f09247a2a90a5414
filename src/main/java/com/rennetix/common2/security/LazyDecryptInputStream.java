/*
 * Reads CMS enveloped data, signed data or both as plaintext, using the LazyInputStream buffering.
 * The constructors set up resultStream: decrypt unwraps enveloped data for the recipient matching
 * the given certificate, and verify unwraps encapsulated signed data. The combined form decrypts
 * first and then verifies the inner content, matching the sign-then-encrypt order of
 * LazyEncryptInputStream. handleData reads resultStream in bufferSize chunks. Signatures can only
 * be checked once all content has passed, so at end of input it runs getSigners, closes
 * resultStream and marks the stream drained, after which getSignerCerts returns the signer
 * certificates.
 */
package com.rennetix.common2.security;

import com.rennetix.common2.util.IOUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>Title: LazyDecryptInputStream</p>
 *
 * <p>Description: 这个类可以直接作为decrypted inputstream的封装，也可以为verified inputstream的封装。
 * 签名者证书只有在流读完后才能获取。
 * </p>
 *
 */
public class LazyDecryptInputStream extends LazyInputStream {
  public static final int DEFAULT_BUFFER_SIZE = 8192;

  /**
   * Upper size of each chunk that handleData reads from resultStream.
   */
  private int bufferSize = DEFAULT_BUFFER_SIZE;
  /**
   * Plaintext source, either the decrypted content or the signed data's encapsulated content.
   */
  private InputStream resultStream = null;
  private List<X509Certificate> signerCerts = new ArrayList<X509Certificate>();
  /**
   * Set only by verify and null for decrypt-only streams, which is how getSignerCerts and
   * handleData tell whether there are signatures to check.
   */
  CMSSignedDataParser cdp = null;

  /**
      * @param signedStream InputStream 要验签的inputstream
      * @param bufferSize  单次缓冲区大小
      * @throws RuntimeException 验签错误则抛此异常。
   */
  public LazyDecryptInputStream(InputStream signedStream, int bufferSize) throws RuntimeException {
    this.bufferSize = bufferSize;
    resultStream = verify(signedStream);
  }

  /**
   * @param inputStream InputStream 要解密的inputstream
   * @param decryptKey PrivateKey 用来解密的私钥
   * @param decryptCert Certificate 用来解密的证书，和私钥对应
   * @param provider String 提供RSA算法能力的provider比如BC
   * @param withVerify boolean 是否要验签
   * @param bufferSize int 缓冲区大小
   * @throws RuntimeException 解密或验签错误则抛此异常。
   */
  public LazyDecryptInputStream(InputStream inputStream,
                                PrivateKey decryptKey,
                                Certificate decryptCert, String provider,
                                int bufferSize, boolean withVerify) throws RuntimeException {
    this.bufferSize = bufferSize;
    if (withVerify) {
      // The signed data is the inner layer, so it is decrypted before the signature parser sees
      // it.
      InputStream signedStream = decrypt(inputStream, decryptCert,  decryptKey,
           provider);
      resultStream = verify(signedStream);
    } else {
      resultStream = decrypt(inputStream, decryptCert,  decryptKey,
           provider);
    }
  }

  private InputStream decrypt(InputStream inputStream,
                              Certificate decryptCert,
                              PrivateKey decryptKey,
                              String provider) {
    CMSEnvelopedDataParser ced = null;
    try {
      // The RuntimeExceptions thrown inside this block are also caught below and rewrapped as
      // "Decrypt fail.".
      try {
        ced = new CMSEnvelopedDataParser(inputStream);
      }
      catch (Exception e) {
        throw new RuntimeException("Invalid pkcs7 encrypted content." , e);
      }
      RecipientInformationStore ris = ced.getRecipientInfos();
      // The recipient is identified by the issuer DN and serial number of decryptCert, which must
      // therefore be an X509Certificate.
      RecipientId recId = new RecipientId();
      X509Certificate xcert = (X509Certificate)decryptCert;
      recId.setSerialNumber(xcert.getSerialNumber());
      recId.setIssuer(xcert.getIssuerX500Principal().getEncoded());
      RecipientInformation ria = ris.get(recId);
      // A missing recipient entry for this certificate means the data was not encrypted for it.
      if (ria == null) {
        throw new RuntimeException(
            " Decrypt fail. Wrong key! ");
      }
      // getContentStream decrypts lazily as the returned stream is read.
      CMSTypedStream content = ria.getContentStream(decryptKey,  provider);
      return content.getContentStream();
    }
    catch (Exception ex) {
      throw new RuntimeException("Decrypt fail.", ex);
    }
  }

  private InputStream verify(InputStream signerStream) {
       try {
         cdp = new CMSSignedDataParser(
             signerStream);
       }
       catch (Exception e) {
         e.printStackTrace();
         throw new RuntimeException(
             " Invalid pkcs7 signed content! ");
       }
    // The content is returned unread, so the signers cannot be verified yet; handleData does that
    // at end of input.
    CMSTypedStream cs = cdp.getSignedContent();
    return cs.getContentStream();
  }


  static {
    // Registers BouncyCastle under the name "BC" when it is absent, since getSigners requests that
    // provider by name.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  private boolean streamClosed = false;

  /**
   * Allowed only after the end of the stream has been reached, and only for signed input;
   * otherwise it throws RuntimeException.
   */
  public List<X509Certificate> getSignerCerts(){
      if(!streamClosed) {
          throw new RuntimeException("Signer certs can only be get when this stream drained.");
      }
      if(cdp==null) {
          throw new RuntimeException("Signer certs can be got only stream is signedStream.");
      }
      return signerCerts;
  }

  /**
   * 获取签名者证书放入signerCerts，并验证每个签名
   */

  private void getSigners(){
    // Uses the certificates embedded in the signed data: for each signer, the first certificate
    // matching its signer ID is recorded and used to verify that signer's signature.
    try {
      SignerInformationStore sis = cdp.getSignerInfos();
      Collection co = sis.getSigners();
      Iterator it = co.iterator();
      CertStore certStore =
          cdp.getCertificatesAndCRLs(
              "Collection", "BC");
      while (it.hasNext()) {
        SignerInformation si = (SignerInformation) it.next();
        Collection certCollection = certStore.getCertificates(si.getSID());
        Iterator certIt = certCollection.iterator();
        X509Certificate verifyCert = (X509Certificate) certIt.next();
        // The certificate is added before its signature is checked, so a failing signer still
        // leaves its certificate in signerCerts.
        signerCerts.add(verifyCert);
        boolean result = si.verify(verifyCert,  "BC");
        if(!result){
          throw new RuntimeException("Invalid signature !");
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a missing certificate or a bad signature, surfaces as a
      // RuntimeException carrying the cause's message.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public byte[] handleData() throws EOFException {
      // A fresh array is needed on each call because LazyInputStream keeps the returned array as
      // its buffer.
      byte[] buffer = new byte[bufferSize];
      int len = -1;
      try {
          len = resultStream.read(buffer);
      } catch (IOException e) {
          IOUtil.close(resultStream);
          throw new RuntimeException("IO error.", e);
      }

      // End of content: streamClosed is set before verification so that getSignerCerts becomes
      // callable. A verification failure propagates out of the read instead of EOFException, and
      // resultStream is closed either way.
      if(len==-1) {
          streamClosed = true;
          try {
              if(cdp!=null)   getSigners();
          } finally {
              IOUtil.close(resultStream);
          }
          throw new EOFException();
      }

       // Short reads are trimmed, e.g. 100 bytes read into an 8192-byte buffer yield a 100-byte
       // array; a zero-length result makes LazyInputStream ask again.
       if(len!=buffer.length)
           buffer = Arrays.copyOf(buffer, len);

     return buffer;
  }

}
