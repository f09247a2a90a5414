/*
 * Describes a decryption result that is either in-memory bytes or a stream, as isStream reports.
 */
package com.rennetix.common2.security;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;

public interface DecryptResult {
  boolean isStream();

  byte[] getBytes();

  InputStream getInputStream();

  List<X509Certificate> getCertificates();
}
