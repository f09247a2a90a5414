/*
 * Holds a fully decrypted result in memory as the plaintext bytes plus the signer certificates,
 * with no stream, so isStream is false and getInputStream returns null.
 */
package com.rennetix.common2.security;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;

public class DecryptBytes implements DecryptResult {
  private final byte[] bytes;
  private final List<X509Certificate> certs;

  public DecryptBytes(byte[] bytes, List<X509Certificate> certs) {
    this.bytes = bytes;
    this.certs = certs;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public List<X509Certificate> getCertificates() {
    return certs;
  }

  public InputStream getInputStream() {
    return null;
  }

  public boolean isStream() {
    return false;
  }
}
