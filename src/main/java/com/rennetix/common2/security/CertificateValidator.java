/*
 * Checks an X.509 certificate for a caller-chosen date window, for revocation against supplied
 * CRLs, and for a PKIX chain to trust anchors taken from a keystore, with each step switched on by
 * SecurityVerifyParameters. validateCert runs these checks in that order and stops at the first
 * failure, turning each library exception into a SecurityException that carries a
 * SecurityErrorCode. For the chain step it copies the keystore's anchor certificates into a
 * CertStore. createCertPath then walks issuer links through that store with findCert, and the
 * resulting path goes to the PKIX validator. getCn supplies the issuer common names used to pair
 * CRLs with the certificate.
 */
package com.rennetix.common2.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CertificateValidator {

  /**
   * 通过证书链，重建证书路径
   * @param signerCert X509Certificate
   * @param trustAnchorCertStores CertStore
   * @return CertPath
   * @throws SecurityException
   */
  public static CertPath createCertPath(X509Certificate signerCert,
                                        CertStore trustAnchorCertStores) throws
      SecurityException {
    // The signer is always the first element and each issuer found is appended after it, so the
    // list runs from leaf toward root, e.g. [leaf, CA] when a self-signed CA issued the leaf.
    List<X509Certificate> chainList = new ArrayList<X509Certificate>();
    chainList.add(signerCert);
    X509Certificate currentChainCert = signerCert;
    do {
      if (trustAnchorCertStores != null) {
        // findCert returns the next issuer whose key verifies the current certificate, or null
        // when none is found, which ends the loop.
        currentChainCert = findCert(currentChainCert, trustAnchorCertStores,
                                    chainList);
      }
      if (currentChainCert != null) {
        chainList.add(currentChainCert);
        // A self-signed certificate, whose subject equals its issuer, is the root, so the walk
        // stops after adding it.
        if (currentChainCert.getSubjectX500Principal().equals(
            currentChainCert.getIssuerX500Principal())) {
          break;
        }
      }
    }
    while (currentChainCert != null);
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      // generateCertPath keeps the list order, so the path's first certificate is the signer.
      return certFactory.generateCertPath(chainList);
    } catch (CertificateException e) {
      e.printStackTrace();
      throw new SecurityException("Can not create cert path! ",
          e);
    }
  }

  /**
   * 验证证书是否有效和获取ValidationResult
   * @param cert 待验证的证书
   * @param params 验证参数
   * @return 通过检查时返回PKIXCertPathValidatorResult；未启用签发者检查时返回null。
   * @throws SecurityException
   */
  public static PKIXCertPathValidatorResult validateCert(X509Certificate cert,
      SecurityVerifyParameters params) throws SecurityException {
    try {
      // checkValidity throws when the check date falls outside notBefore..notAfter, and each of
      // the two cases gets its own error code.
      if (params.isDateCheckEnabled()) {
        try {
          cert.checkValidity(params.getCertCheckDate());
        } catch (CertificateExpiredException e) {
          e.printStackTrace();
          SecurityException se =
              new SecurityException("The cert is expired!", e);
          se.setErrorCode(SecurityErrorCode.CERT_EXPIRED);
          throw se;
        } catch (CertificateNotYetValidException e) {
          e.printStackTrace();
          SecurityException se =
              new SecurityException("The cert is not yet valid!", e);
          se.setErrorCode(SecurityErrorCode.CERT_NOTYETVALID);
          throw se;
        }
      }
      //revocation
      if (params.isRevocationEnabled()) {
        List<CRL> crls = params.getCrls();
        // Becomes true once at least one CRL from the certificate's issuer has been consulted.
        boolean checked = false;
        for (CRL crl : crls) {
          // CRLs are paired with the certificate by comparing only the issuer common names,
          // ignoring case; the other DN parts are not compared.
          String certIssuerCN = getCn(cert.getIssuerX500Principal().toString());
          String crlIssuerCN = getCn(((X509CRL) crl).
                                     getIssuerX500Principal().toString());
          if (certIssuerCN.equalsIgnoreCase(crlIssuerCN)) {
            // Every matching CRL is checked, so the certificate is rejected if any one of them
            // lists it.
            if (crl.isRevoked(cert)) {
              SecurityException se = new SecurityException(
                  "The cert is revoked!");
              se.setErrorCode(SecurityErrorCode.CERT_REVOKED);
              throw se;
            }
            checked = true;
          }
        }
        // With revocation enabled, an empty CRL list, or one with no CRL from this issuer, is a
        // failure rather than a pass.
        if (!checked) {
          SecurityException se = new SecurityException(
              "No crl match the cert. Invalid revocation check! ");
          se.setErrorCode(SecurityErrorCode.CERT_UNTRUSTWORTHY);
          throw se;
        }
      }
      //path check, and check if trust anchor store has signer cert
      if (!params.isIssuerCheckEnabled()) {
        return null;
      }
      KeyStore trustKeyStore = params.getTrustCertStore();
      if (trustKeyStore == null) {
        throw new NullPointerException("The trust keystore in the params is null!");
      }
      // PKIXParameters built from the keystore take its trusted certificate entries as the anchors
      // for validation.
      PKIXParameters param = new PKIXParameters(trustKeyStore);
      CertStore trustCertStore = parseKeystore(trustKeyStore);
      // The trust anchors themselves serve as the store for chain building, so every issuer in the
      // path must be one of the anchor certificates.
      CertPath cp = createCertPath(cert, trustCertStore);
      CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
      // Revocation was already handled with the supplied CRLs above, so the PKIX validator's own
      // revocation checking is turned off.
      param.setRevocationEnabled(false);
      //validate the path as of the cert's expiry date
      param.setDate(cert.getNotAfter());
      return (PKIXCertPathValidatorResult) cpv.
          validate(cp, param);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      SecurityException se = new SecurityException(e);
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (KeyStoreException e) {
      e.printStackTrace();
      SecurityException se = new SecurityException(" Invalid keystore! ", e);
      se.setErrorCode(SecurityErrorCode.INVALID_KEYSTORE);
      throw se;
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      SecurityException se = new SecurityException(e);
      se.setErrorCode(SecurityErrorCode.ALGORITHM_ERROR);
      throw se;
    } catch (CertPathValidatorException e) {
      e.printStackTrace();
      SecurityException se = new SecurityException(
          " CertPath check fail! The signer cert is not trusted by this system.",
          e);
      se.setErrorCode(SecurityErrorCode.CERT_UNTRUSTWORTHY);
      throw se;
    }

  }

  /**
   * Searches certStore for certificates whose subject equals cert's issuer. It skips any already
   * in chainList so the walk cannot loop, and returns the first candidate whose public key
   * verifies cert's signature, or null if none does.
   */
  private static X509Certificate findCert(X509Certificate cert,
                                          CertStore certStore,
                                          List<X509Certificate> chainList) {
    X509CertSelector select = new X509CertSelector();
    select.setSubject(cert.getIssuerX500Principal());
    Collection coll = null;
    try {
      coll = certStore.getCertificates(select);
    } catch (CertStoreException e) {
      e.printStackTrace();
    }
    for (Object obj : coll) {
      X509Certificate chainCert = (X509Certificate) obj;
      if (!chainList.contains(chainCert)) {
        try {
          // verify throws when the key does not match the signature, and that candidate is then
          // skipped so the next one can be tried.
          cert.verify(chainCert.getPublicKey());
          return chainCert;
        }
        catch (Exception e) {}
      }
    }
    return null;
  }

  /**
   * 把keystore中的信任锚证书转成CertStore
   * @throws KeyStoreException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @return CertStore
   * @param ks KeyStore
   */
  private static CertStore parseKeystore(KeyStore ks) throws
      KeyStoreException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // The keystore's trusted certificate entries become the TrustAnchor set read here.
    PKIXParameters param = new PKIXParameters(ks);
    Set<TrustAnchor> set = param.getTrustAnchors();
    //CollectionCertStoreParameters -> CertStore list
    List<X509Certificate> anchorList = new ArrayList<X509Certificate>();
    for (TrustAnchor anchor : set) {
      X509Certificate trustCert = anchor.getTrustedCert();
      anchorList.add(trustCert);
    }
    // A Collection CertStore over the anchor certificates lets findCert query them with an
    // X509CertSelector.
    return CertStore.getInstance("Collection",
                                 new CollectionCertStoreParameters(anchorList));
  }

  /**
   * 从DN字符串中取出CN的值
   * @param s String
   * @return String
   */
  private static String getCn(String s) {
    // Null or empty input yields an empty string.
    if (s == null || s.equals("")) {
      return "";
    }
    // Splits the DN on commas and returns the text after the first '=' of the first part that
    // contains "CN=" in any case, e.g. "CN=Test CA, O=Org" gives "Test CA"; if no part matches,
    // the result is empty.
    String[] array = s.split(",");
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        String tmpStr = array[i].trim();
        if (tmpStr.toUpperCase().indexOf("CN=") != -1) {
          return tmpStr.substring(tmpStr.indexOf("=") + 1);
        }
      }
    }
    return "";
  }

}
