/*
 * Exposes a LazyDecryptInputStream as a streaming decryption result. getBytes returns null, and
 * getCertificates delegates to the stream, which throws until that stream has been read to its
 * end.
 */
package com.rennetix.common2.security;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;

public class DecryptStream implements DecryptResult {
  private final LazyDecryptInputStream stream;

  public DecryptStream(LazyDecryptInputStream inputStream) {
    stream = inputStream;
  }

  public byte[] getBytes() {
    return null;
  }

  public List<X509Certificate> getCertificates() {
    return stream.getSignerCerts();
  }

  public InputStream getInputStream() {
    return stream;
  }

  public boolean isStream() {
    return true;
  }
}
