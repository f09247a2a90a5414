/*
 * Holds string constants used across the package: install directory names, keystore and
 * certificate type names, security provider names and classes, native library file names,
 * configuration parameter keys, issuer filter values and mail content types. It holds only public
 * static final String fields.
 */
package com.rennetix.common2;

public class Constants {

    public static final String RENNETIX_INSTALL_DIRECTORY = ".rennetix";

    public static final String PRE_CERT = "common";

    public static final String SIGN_INSTALL_DIRECTORY = "sign";

    public static final String LIBRARY_INSTALL_DIRECTORY = "lib";

    public static final String FILESIGNING_TEMP_DIRECTORY = "temp";

    /**
     * The standard Java system property key for the user's home directory, not a path itself.
     */
    public static final String USER_HOME = "user.home";

    public static final String TYPE_FILE = "P12";

    public static final String TYPE_SMARTCARD = "SmartCard";

    public static final String TYPE_EKEY = "EKey";

    public static final String TYPE_IE = "IE";

    public static final String TYPE_IBUSDOUBLE = "IBusDouble";

    /**
     * PKCS11 and PKCS12 are standard KeyStore type names accepted by KeyStore.getInstance.
     */
    public static final String PKCS11_KEYSTORE_TYPE = "PKCS11";

    public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";

    /**
     * Standard certificate type name for CertificateFactory.getInstance.
     */
    public static final String X509_CERTIFICATE_TYPE = "X.509";

    /**
     * Charset CryptoToolKit uses to turn message strings into bytes before signing, and to turn
     * decrypted bytes and encoded output back into strings.
     */
    public static final String DEFAULT_CHARSET = "utf-8";

    /**
     * A standard JCA signature algorithm name pairing the SHA-1 digest with RSA.
     */
    public static final String DIGITAL_SIGNATURE_ALGORITHM_NAME="SHA1withRSA";

    /**
     * Fully qualified class name of the JDK's PKCS#11 provider, unlike the provider names around
     * it, which are provider names rather than classes.
     */
    public static final String SUN_PKCS11_PROVIDER_CLASS = "sun.security.pkcs11.SunPKCS11";

    public static final String SUN_JSSE_PROVIDE = "SunJSSE";

    public static final String SUN_MSCAPI_PROVIDE = "SunMSCAPI";

    public static final String SUNPKCS11_AUTHENEX = "SunPKCS11-AuthenexKey";

    public static final String SUNPKCS11_HKSMARTCARD = "SunPKCS11-HKSmartCard";

    public static final String SUNPKCS11_OCSCryptoki = "SunPKCS11-OCSCryptoki";

    public static final String SUNPKCS11_EToken = "SunPKCS11-EToken";

    public static final String SUNPKCS11_IKEY = "SunPKCS11-IKey";

    public static final String WINDOWSMY = "Windows-MY";

    public static final String MSCYPT = "MSCYPT";

    public static final String KEYSTORESPI = "keyStoreSpi";

    public static final String ENTRIES = "entries";

    public static final String SETALIAS = "setAlias";

    /**
     * Holds the same value as SUN_JSSE_PROVIDE.
     */
    public static final String FILE_PROVIDE_NAME = "SunJSSE";

    public static final String MICROSOFT_CRYPTO_API_PROVIDE = "Microsoft Crypto API provider";

    public static final String DEFAULT_HASH_ALGORITHM = "SHA1";

    public static final String AUTHENEX_DESCRIPTION= "Authenex Driverless PKI Token";

    public static final String REGISTRY_PATHS = "REGISTRY_PATHS";

    public static final String LOG_LEVEL_PARAM = "LOG_LEVEL";

    public static final String WITH_SMARTCARD_PARM = "WITH_SMARTCARD";

    public static final String WITH_AUTHENEX_PARM = "WITH_AUTHENEX";

    public static final String AUTHENEX_DLL = "apkcs11.dll";

    public static final String OCSCryptoki_dll = "OCSCryptoki.dll";

    public static final String EKEY_DLL="EMpkcs11.dll";

    public static final String MSCRYPTO_DLL = "MicrosoftCryptoApi_0_3.dll";

    public static final String ISSUERFILTERSTRING = "SG9uZ2tvbmcgUG9zdHxTWkNBfEhCQ0E=";

    public static final String ISSUERFILTERSTRINGFORHBCA = "SEJDQQ==";

    public static final String HBCA_ISSUER = "HBCA";

    public static final String MAIL_TEXTCONTENT_TYPE="text/plain";

    public static final String MAIL_HTMLCONTENT_TYPE="text/html";
}
