/*
 * Integer error codes set on SecurityException to tell kinds of failure apart;
 * CertificateValidator uses the certificate, keystore and algorithm codes. The class holds only
 * constants, and its private constructor blocks instantiation. The values are distinct and run in
 * sequence from UNKNOWN at -1 through INVALID_CRL_FILE at 21.
 */
package com.rennetix.common2.security;

public final class SecurityErrorCode {
  public static final int UNKNOWN = -1;
  public static final int OK = 0;
  public static final int CERT_REVOKED = 1;
  public static final int CERT_UNTRUSTWORTHY = 2;
  public static final int CERT_EXPIRED = 3;
  public static final int CERT_NOTYETVALID = 4;
  public static final int INVALID_SIGNATURE = 5;
  public static final int INVALID_KEY = 6;
  public static final int INVALID_KEYSTORE = 7;

  public static final int CMS_CONTENT_SIGN_INVALID = 8;
  public static final int CMS_CONTENT_ENCRYPT_INVALID = 9;
  public static final int CMS_INVALID_SIGNATURE = 10;
  public static final int CMS_DECRYPT_KEY_ERROR = 11;
  public static final int CMS_IO_ERROR = 12;
  public static final int CMS_ERROR = 13;

  public static final int CERTSTORE_ERROR = 14;
  public static final int PROVIDER_ERROR = 15;
  public static final int ALGORITHM_ERROR = 16;

  public static final int KEYSTORE_INIT_FAILURE = 17;
  public static final int INVALID_CERTIFICATE_FILE = 18;
  public static final int PRIVATE_KEY_RECOVER_FAILURE = 19;
  public static final int CERT_FILE_NOT_FOUND = 20;
  public static final int INVALID_CRL_FILE = 21;

  private SecurityErrorCode() {
  }
}
