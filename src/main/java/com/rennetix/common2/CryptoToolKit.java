/*
 * Signs and encrypts outgoing messages and decrypts and verifies incoming ones, with two kinds of
 * entry points. The String methods depend on init, which loads the merchant key and certificate
 * from a P12 keystore file, the gateway certificate and an optional CRL into static fields. Those
 * methods then check certificate dates, plus revocation when a CRL was loaded, sign with the
 * merchant key, encrypt for the gateway, and exchange Base64 text. The byte and stream overloads
 * take keys, certificates and provider from the caller, need no init and only delegate.
 */
package com.rennetix.common2;

import com.rennetix.common2.security.CertificateValidator;
import com.rennetix.common2.security.DecryptResult;
import com.rennetix.common2.security.DecryptStream;
import com.rennetix.common2.security.LazyDecryptInputStream;
import com.rennetix.common2.security.LazyEncryptInputStream;
import com.rennetix.common2.security.SecurityErrorCode;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.security.SecurityVerifyParameters;
import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.security.cms.CMSUtil;
import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.rennetix.common2.util.BASE64Codec;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signature Tool Kit
 * <p/>
 */
public final class CryptoToolKit {
    /**
     * Static state filled by init and shared by every caller of the String methods: the merchant
     * signing and decrypting key, the merchant certificate, the gateway certificate used as sole
     * recipient and expected signer, and the CRL, which stays null when no CRL file is configured.
     */
    private static PrivateKey privatekey;
    private static X509Certificate publickey;
    private static X509Certificate gwkey;
    private static CRL crl;
    static {
        // Registers BouncyCastle only when no provider named "BC" exists yet; the String methods
        // hard-code "BC" as their provider, so they rely on this step.
        if(Security.getProvider("BC") == null){
            Security.addProvider(new BouncyCastleProvider());
        }
        crl=null;
        toolKitProperties=null;
    }
    private static Properties toolKitProperties;

    private CryptoToolKit() {
    }

    /**
     * init the digital sign tool kit
     * @param pro
     */
    public static void init(Properties pro) {
        // The String methods check only this field to decide whether init has run.
        toolKitProperties=pro;
        String crls = pro.getProperty("cert.crl.file");
        File crlFile = crls == null ? null : new File(crls);
        // The CRL is optional: a missing property or a path that does not exist is skipped
        // silently, while an existing file that fails to decode aborts init with INVALID_CRL_FILE.
        if (crlFile != null && crlFile.exists()) {
            try {
                crl = CertUtil.decodeCRL(crlFile);
            } catch (Exception e) {
                e.printStackTrace();
                SecurityException se = new SecurityException("Invalid crl file! ", e);
                se.setErrorCode(SecurityErrorCode.INVALID_CRL_FILE);
                throw se;
            }
        }
        String p12 = pro.getProperty("cert.privatekey.merchant");
        // The merchant keystore path and the gateway certificate path are required and fail fast
        // with a RuntimeException; the keystore password may be absent and is then passed on as
        // null.
        if(p12==null) throw new RuntimeException("merchant privatekey may not be null.");
        String password = pro.getProperty("cert.privatekey.merchant.password");
        try {
            // Key and certificate are read from the same file with the same password, and a
            // failure reading either one is reported as KEYSTORE_INIT_FAILURE.
            privatekey = KeyStoreUtil.getPrivateKeyInP12(new File(p12), password);
            publickey = KeyStoreUtil.getCertificateInP12(new File(p12), password);
        } catch (Exception e) {
            SecurityException se = new SecurityException("P12 keystore init fail! " +
                    "Please ensure the keystore file is valid and the password is correct! ", e);
            se.setErrorCode(SecurityErrorCode.KEYSTORE_INIT_FAILURE);
            throw se;
        }
        String pwkeyFile = pro.getProperty("cert.publickey.gateway");
        if(pwkeyFile==null) throw new RuntimeException("gate way publickey may not be null.");
        try {
            gwkey = CertUtil.decode(new File(pwkeyFile));
        } catch (Exception e) {
            throw new RuntimeException("parse gateway public key file fail.",e);
        }
    }

    /**
     * signature the origin and encrypt the signature to the gateway
     * @param plainText
     * @return
     * @throws com.rennetix.common2.security.SecurityException
     */
    public static String signAndEncrypt(String plainText) throws SecurityException{
        if(toolKitProperties==null){
            throw new RuntimeException("Please init crypto tool kit api .");
        }

        // A fresh parameter set is built on each call and checks only validity dates, plus
        // revocation against the loaded CRL; issuer and key usage are not checked.
        SecurityVerifyParameters params = new SecurityVerifyParameters();
        params.setDateCheckEnabled(true);
        params.setIssuerCheckEnabled(false);
        params.setUsageCheckEnabled(false);
        if (crl != null) {
            params.setRevocationEnabled(true);
            params.addCrl(crl);
        }
        // Both certificates are validated before the plaintext is touched, so the gateway
        // certificate is checked as the encryption recipient as well.
        CertificateValidator.validateCert(publickey, params);
        CertificateValidator.validateCert(gwkey, params);
        List<X509Certificate> li = new ArrayList<X509Certificate>();
        li.add(gwkey);
        try {
            // The gateway certificate is the only recipient, and the merchant certificate is
            // passed only as the signer certificate. UTF-8 is a charset every Java platform must
            // support, so the null return below is not expected in practice.
            byte[] encryptedText = CMSUtil.signAndEncrypt(plainText.getBytes(Constants.DEFAULT_CHARSET), privatekey, publickey, "BC", li);
            return new String(BASE64Codec.encode(encryptedText),Constants.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * decrypt the value and verify the value.
     * @param encryptedText
     * @return the source string.
     */
    public static String decryptAndVerify(String encryptedText) throws SecurityException{
        if(toolKitProperties==null){
            throw new RuntimeException("Please init crypto tool kit api .");
        }

        DecryptResult dr=null;
        try {
            // The ciphertext arrives as Base64 text; it is decoded and opened with the merchant
            // key and certificate before any signer checks run.
            dr = CMSUtil.decryptAndVerify(BASE64Codec.decode(encryptedText.getBytes(Constants.DEFAULT_CHARSET)), privatekey, publickey, "BC");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SecurityVerifyParameters params = new SecurityVerifyParameters();
        params.setDateCheckEnabled(true);
        params.setIssuerCheckEnabled(false);
        params.setUsageCheckEnabled(false);
        if (crl != null) {
            params.setRevocationEnabled(true);
            params.addCrl(crl);
        }

        // Only the first certificate in the result is checked, first for date and revocation, then
        // for being exactly the configured gateway certificate; a message signed by anyone else
        // fails with CERT_UNTRUSTWORTHY even if that certificate is otherwise valid.
        CertificateValidator.validateCert(dr.getCertificates().get(0), params);

        if(!gwkey.equals(dr.getCertificates().get(0))){
            SecurityException se = new SecurityException("The signer cert in the encrypted message does not match the " +
                    "gwPublicKey!");
            se.setErrorCode(SecurityErrorCode.CERT_UNTRUSTWORTHY);
            throw se;
        }
        try {
            return new String(dr.getBytes(),Constants.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * signature the origin and encrypt the signature to the gateway
     * @param plainBytes the plain text
     * @param signerkey the signer private key
     * @param signercert the signer certificate
     * @param provider the crypto provider
     * @param encryptCerts the recipient certificates
     * @return
     * @throws SecurityException
     */
    public static byte[] signAndEncrypt(byte[] plainBytes, PrivateKey signerkey, X509Certificate signercert,
                                        String provider, List<? extends Certificate> encryptCerts) throws SecurityException {
        // Pure delegation: no init check and no certificate validation, and the provider name is
        // used as given.
        return CMSUtil.signAndEncrypt(plainBytes, signerkey, signercert, provider, encryptCerts);
    }

    /**
     * decrypt the value and verify the value.
     * @param cipherBytes
     * @param decryptkey
     * @param decryptcert
     * @param provider
     * @return
     * @throws SecurityException
     */
    public static DecryptResult decryptAndVerify(byte[] cipherBytes, PrivateKey decryptkey, X509Certificate decryptcert,
                                                 String provider)
            throws SecurityException {
        return CMSUtil.decryptAndVerify(cipherBytes, decryptkey, decryptcert, provider);
    }

    /**
     * signature the origin and encrypt the signature to the gateway
     * @param plainStream the plain text
     * @param signerkey the signer private key
     * @param signercert the signer certificate
     * @param provider the crypto provider
     * @param encryptCerts the recipient certificates
     * @return
     * @throws SecurityException
     */
    public static InputStream signAndEncrypt(InputStream plainStream, PrivateKey signerkey, X509Certificate signercert,
                                             String provider, List<? extends Certificate> encryptCerts)
            throws SecurityException {
        // Only wraps plainStream, using the caller's key, certificate, recipients and provider
        // with LazyEncryptInputStream's default buffer size.
        return new LazyEncryptInputStream(plainStream, signerkey, signercert, encryptCerts, provider,
                LazyEncryptInputStream.DEFAULT_BUFFER_SIZE);
    }

    /**
     * decrypt the value and verify the value.
     * @param cipherStream
     * @param decryptkey
     * @param decryptcert
     * @param provider
     * @return
     * @throws com.rennetix.common2.security.SecurityException
     */
    public static DecryptResult decryptAndVerify(InputStream cipherStream, PrivateKey decryptkey, X509Certificate decryptcert,
                                                 String provider)
            throws SecurityException {
        // The decrypting stream is wrapped in a DecryptStream, which is returned as the
        // DecryptResult; like the other overloads, this one skips the gateway signer check done by
        // the String method.
        LazyDecryptInputStream stream = new LazyDecryptInputStream(cipherStream, decryptkey, decryptcert, provider,
                LazyDecryptInputStream.DEFAULT_BUFFER_SIZE, true);
        return new DecryptStream(stream);
    }

}
