/*
 * Produces CMS output lazily as an InputStream. Plaintext is pulled from the source in bufferSize
 * chunks and pushed through BouncyCastle streaming generators, and whatever they have written into
 * a ByteArrayOutputStream is handed out as the next chunk. The constructors choose the mode:
 * signed data with encapsulated content, enveloped data for the given recipients, or signed data
 * whose output feeds the enveloped generator so the signature ends up inside the encryption. Each
 * generator must be given its signers or recipients before it is opened. At end of input the
 * signing stream is closed before the encrypting one so that its trailer is encrypted too.
 */
package com.rennetix.common2.security;

import com.rennetix.common2.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>Title: LazyEncryptInputStream</p>
 *
 * <p>Description: 这个类可以直接作为encrypted inputstream的封装，也可以为signed inputstream的封装，
 * 或者先签名再加密。
 * </p>
 */
public class LazyEncryptInputStream extends LazyInputStream {
  public static final int DEFAULT_BUFFER_SIZE = 8192;

  /**
   * Chunk size for reads from the source and the generators' internal buffer size; it must be
   * assigned before initializeSignGenerator or initializeEncryptGenerator run, because both read
   * it.
   */
  private int bufferSize = DEFAULT_BUFFER_SIZE;
  private InputStream inputStream = null;

  private CMSSignedDataStreamGenerator sGenerator = new
      CMSSignedDataStreamGenerator();
  private CMSEnvelopedDataStreamGenerator
      eGenerator = new CMSEnvelopedDataStreamGenerator();

  /**
   * Collects generator output between handleData calls and is drained and reset on each call.
   */
  private ByteArrayOutputStream bos = null;
  /**
   * Null in sign-only mode.
   */
  private OutputStream encryptOutputStream = null;
  /**
   * Null in encrypt-only mode; when set, it is where plaintext is written.
   */
  private OutputStream signOutputStream = null;

  /**
   * @param inputStream InputStream 要签名的inputstream
   * @param signerKeys List<PrivateKey> 签名私钥列表
   * @param signerCerts List<Certificate> 签名证书。签名私钥和证书必须按顺序匹配对应。
   * @param provider String 提供RSA算法能力的provider比如BC
   * @param bufferSize int 缓冲区大小
   * @param signAlgorithm SignAlgorithm 签名算法
   */
  public LazyEncryptInputStream(InputStream inputStream,
                                List<PrivateKey> signerKeys,
                                List<? extends Certificate> signerCerts,
                                String provider,
                                int bufferSize,
                                SignAlgorithm signAlgorithm) throws
      SecurityException {
    this.bufferSize = bufferSize;
    this.inputStream = inputStream;
    try {
      initializeSignGenerator(signerCerts, signerKeys, signAlgorithm, provider);
      bos = new ByteArrayOutputStream(bufferSize);
      // The true flag encapsulates the content inside the signed data, which the reading side
      // needs in order to get the content back.
      signOutputStream = sGenerator.open(bos, true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new SecurityException(ex);
    }

  }

  /**
   * @param inputStream InputStream 要加密的inputstream
   * @param encryptCerts List<Certificate> 收件人证书列表
   * @param bufferSize int 缓冲区大小
   * @param encryptAlgorithm EncryptAlgorithm 加密算法
   */
  public LazyEncryptInputStream(InputStream inputStream,
                                List<? extends Certificate> encryptCerts,
                                int bufferSize, EncryptAlgorithm encryptAlgorithm) throws
      SecurityException {
    this.bufferSize = bufferSize;
    this.inputStream = inputStream;
    try {
      initializeEncryptGenerator(encryptCerts);
      bos = new ByteArrayOutputStream(bufferSize);
      // Opening with "BC" relies on the provider registered in the static block.
      encryptOutputStream = eGenerator.open(bos, encryptAlgorithm.toBcString(),
                                            "BC");
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new SecurityException(ex);
    }
  }

  public LazyEncryptInputStream(InputStream inputStream,
                                List<PrivateKey> signerKeys,
                                List<? extends Certificate> signerCerts,
                                List<? extends Certificate> encryptCerts,
                                String provider,
                                int bufferSize, SignAlgorithm signAlgorithm,
                                EncryptAlgorithm encryptAlgorithm) throws
      SecurityException {
    this.bufferSize = bufferSize;
    this.inputStream = inputStream;
    try {
      initializeSignGenerator(signerCerts, signerKeys, signAlgorithm, provider);
      initializeEncryptGenerator(encryptCerts);
      bos = new ByteArrayOutputStream(bufferSize);
      encryptOutputStream = eGenerator.open(bos, encryptAlgorithm.toBcString(),
                                            "BC");
      // Plaintext written to signOutputStream is signed, the signed structure then goes into
      // encryptOutputStream, and its ciphertext goes into bos.
      signOutputStream = sGenerator.open(encryptOutputStream, true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new SecurityException(ex);
    }
  }

  public LazyEncryptInputStream(InputStream inputStream,
                                PrivateKey signerKey,
                                Certificate signerCert,
                                List<? extends Certificate> encryptCerts,
                                String provider,
                                int bufferSize) throws SecurityException {
    // Uses SignAlgorithm.SHA1 and EncryptAlgorithm.RC2_CBC as defaults.
    this(inputStream, signerKey, signerCert, encryptCerts, provider, bufferSize,
         SignAlgorithm.SHA1, EncryptAlgorithm.RC2_CBC);
  }

  public LazyEncryptInputStream(InputStream inputStream,
                                PrivateKey signerKey,
                                Certificate signerCert,
                                List<? extends Certificate> encryptCerts,
                                String provider,
                                int bufferSize, SignAlgorithm signAlgorithm,
                                EncryptAlgorithm encryptAlgorithm) throws
      SecurityException {
    this.bufferSize = bufferSize;
    this.inputStream = inputStream;
    try {
      // The single key and certificate are wrapped in one-element lists for
      // initializeSignGenerator.
      List<Certificate> signerCerts = new ArrayList<Certificate>();
      signerCerts.add(signerCert);
      List<PrivateKey> signerKeys = new ArrayList<PrivateKey>();
      signerKeys.add(signerKey);

      initializeSignGenerator(signerCerts, signerKeys, signAlgorithm, provider);
      List<Certificate> recipientsCerts = new ArrayList<Certificate>();
      recipientsCerts.addAll(encryptCerts);
      initializeEncryptGenerator(recipientsCerts);
      bos = new ByteArrayOutputStream(bufferSize);
      encryptOutputStream = eGenerator.open(bos, encryptAlgorithm.toBcString(),
                                            "BC");
      signOutputStream = sGenerator.open(encryptOutputStream, true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new SecurityException(ex);
    }
  }



  /**
   * Keys and certificates are paired by index, so signerCerts needs at least as many entries as
   * signerKeys. Every certificate, including any that has no key, is embedded for the reader.
   */
  private void initializeSignGenerator(List<? extends Certificate> signerCerts,
                                       List<PrivateKey> signerKeys,
                                       SignAlgorithm signAlgorithm,
                                       String provider) {
    sGenerator.setBufferSize(bufferSize);
    List<X509Certificate> certList = new ArrayList<X509Certificate>();
    for (Certificate certs: signerCerts) {
      // Each signer certificate must be an X509Certificate, or the cast fails.
      certList.add((X509Certificate) certs);
    }
    try {
      CertStore certs = CertStore.getInstance("Collection",
                                              new CollectionCertStoreParameters(
          certList));
      for (int i = 0; i < signerKeys.size(); i++) {
        sGenerator.addSigner(signerKeys.get(i), certList.get(i),
                             signAlgorithm.toBcString(), provider);
      }
      // Embedding the certificates lets LazyDecryptInputStream find each signer's certificate by
      // signer ID.
      sGenerator.addCertificatesAndCRLs(certs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new SecurityException(ex);
    }
  }

  private void initializeEncryptGenerator(List<? extends Certificate>
                                          encryptCerts) {
    eGenerator.setBufferSize(bufferSize);
    for (Certificate cert: encryptCerts) {
      // Each recipient gets its own key-transport entry, so the holder of any one of these
      // certificates' private keys can decrypt.
      eGenerator.addKeyTransRecipient((X509Certificate) cert);
    }
  }

  static {
    // Registers BouncyCastle as "BC" if it is absent, because the enveloped generator is always
    // opened with that name.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  /**
   * Set once the source ends and the generator streams are closed; later calls report end of data.
   */
  private boolean closed = false;

  @Override
  public byte[] handleData() throws EOFException {
    if (closed) {
      throw new EOFException();
    }
    // Output already waiting, such as anything written while the generators were opened, is
    // returned before more input is read.
    byte[] bs = bos.toByteArray();
    if(bs.length!=0){
      bos.reset();
     return bs;
    }
    byte[] buffer = new byte[bufferSize];
    int len = -1;
    try {
      len = inputStream.read(buffer);
    }
    catch (IOException e1) {
      throw new RuntimeException("IO error.", e1);
    }

    // Closing the signing stream first writes its signature into the encrypting stream, and
    // closing that stream then flushes the last cipher block and trailer into bos. Closing them in
    // the other order would end the enveloped data before the signature reached it.
    if (len == -1) {
      IOUtil.close(signOutputStream);
      IOUtil.close(encryptOutputStream);
      IOUtil.close(bos);
      closed = true;
    }
    else {
      try {
        // In combined mode signOutputStream already feeds encryptOutputStream, so writing to both
        // would duplicate the data.
        if (signOutputStream != null) {
          signOutputStream.write(buffer, 0, len);
        }
        else if (encryptOutputStream != null) {
         encryptOutputStream.write(buffer, 0, len);
        }

      }
      catch (IOException e) {
        throw new RuntimeException("IO error.", e);
      }
    }

    // The generators may buffer, so this chunk can be empty; LazyInputStream then calls again
    // until bytes or EOF arrive.
    bs = bos.toByteArray();
    bos.reset();

    return bs;
  }

}
