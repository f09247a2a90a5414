/*
 * Maps each supported content-encryption algorithm to the BouncyCastle CMS identifier string that
 * LazyEncryptInputStream passes to its enveloped-data generator.
 */
package com.rennetix.common2.security;

import org.bouncycastle.cms.CMSEnvelopedGenerator;

public enum EncryptAlgorithm {
  RC2_CBC(CMSEnvelopedGenerator.RC2_CBC),
  AES128_CBC(CMSEnvelopedGenerator.AES128_CBC),
  DES_EDE3_CBC(CMSEnvelopedGenerator.DES_EDE3_CBC);

  private final String algorithmString;

  EncryptAlgorithm(String algStr) {
    this.algorithmString = algStr;
  }

  public String toBcString() {
    return algorithmString;
  }
}
