/*
 * Verifies signed servlet requests and validates X509 certificates against one static set of
 * verification parameters. init must run first: it records the properties, may set JVM-wide HTTP
 * proxy properties, and loads a classpath trust store and an optional CRL into the parameters. The
 * public checks then reset the check date to the current time and delegate. searchCRL downloads a
 * fresh CRL and swaps it into the same parameters.
 */
package com.rennetix.common2;

import com.rennetix.common2.security.CertificateValidator;
import com.rennetix.common2.security.SecurityErrorCode;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.security.SecurityVerifyParameters;
import com.rennetix.common2.security.SignatureValidateResult;
import com.rennetix.common2.security.SignatureValidator;
import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.util.HttpMessenger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Digital Sign message tool kit
 *
 */
public final class SignToolKit {

    private static Properties toolKitProperties = null;

    private static File crlFile;

    private static CRL crl = null;

    /**
     * One parameter object serves every call, so changes made by init and searchCRL apply to all
     * later verifications.
     */
    private static SecurityVerifyParameters params = new SecurityVerifyParameters();

    private SignToolKit() {

    }

    /**
     * init the digital sign tool kit
     *
     * @param pro
     */
    public static void init(Properties pro) {

        toolKitProperties = pro;
        String crlPath = pro.getProperty("cert.crl.file");
        crlFile = crlPath == null ? null : new File(crlPath);

        String proxyHost = pro.getProperty("http.proxyHost");
        String proxyPort = pro.getProperty("http.proxyPort");
        // Both proxy values must be non-empty. They go into the JVM system properties, so other
        // HTTP connections in the process that honour these standard properties use them too.
        if (proxyHost != null && !"".equals(proxyHost) && proxyPort != null && !"".equals(proxyPort)) {
            System.getProperties().setProperty("http.proxyHost", proxyHost);
            System.getProperties().setProperty("http.proxyPort", proxyPort);
        }

        params.setUsageCheckEnabled(false);
        params.setDateCheckEnabled(true);
        params.setCertCheckDate(new Date());
        // Issuer checking is on here, so the trust store loaded below matters for every check.
        params.setIssuerCheckEnabled(true);
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The trust store comes from a classpath resource; if it is missing or fails to load,
            // the error is only printed and init continues without setting a trust store.
            keystore.load(SignToolKit.class.getResourceAsStream(
                    "/trust_keystore.jks"), "changeit".toCharArray());
            params.setTrustCertStore(keystore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (crlFile != null && crlFile.exists()) {
            try {
                crl = CertUtil.decodeCRL(crlFile);
            } catch (CRLException | CertificateException e) {
                e.printStackTrace();
                SecurityException se = new SecurityException("Invalid crl file! ", e);
                se.setErrorCode(SecurityErrorCode.INVALID_CRL_FILE);
                throw se;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (crl != null) {
            params.setRevocationEnabled(true);
            params.addCrl(crl);
        }
    }

    /**
     * verify the request sign value.
     *
     * @param request servlet request
     * @return return the SignatureValidateResult object.
     * @throws com.rennetix.common2.security.SecurityException
     */
    public static SignatureValidateResult verifyRequest(HttpServletRequest request)
            throws SecurityException {

        if (toolKitProperties == null) {
            throw new RuntimeException("Please init sign tool kit api .");
        }

        // The check date is reset to now on each call, because init fixed it at the time init ran.
        params.setCertCheckDate(new Date());
        return SignatureValidator.verifyRequest(request, params);
    }

    /**
     * validate the X509 certificate
     *
     * @param cert the X509 certificate
     * @return return the result.
     * @throws com.rennetix.common2.security.SecurityException
     */
    public static PKIXCertPathValidatorResult validateCert(X509Certificate cert) throws SecurityException {
        if (toolKitProperties == null) {
            throw new RuntimeException("Please init sign tool kit api .");
        }
        params.setCertCheckDate(new Date());
        return CertificateValidator.validateCert(cert, params);
    }

    /**
     * refresh the crl: download the toolkit property cert.crl.url beside the crl file; only a
     * download that decodes as a crl replaces the crl file and the crl of verifyRequest and validateCert
     *
     * @throws java.io.IOException
     */
    public static void searchCRL()
            throws IOException {

        if (toolKitProperties == null) {
            throw new RuntimeException("Please init sign tool kit api .");
        }

        if (crlFile == null) {
            throw new RuntimeException("crl file may not be null. " +
                    "Please init the sign tool kit properly.");
        }

        File parentDir = crlFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // The download goes to a sibling file, for example /data/ca.crl.download for /data/ca.crl,
        // so the current CRL file is left alone while downloading.
        File download = new File(crlFile.getPath() + ".download");
        new HttpMessenger().getFile(toolKitProperties.getProperty("cert.crl.url"), download.getPath());
        try {
            CRL downloaded = CertUtil.decodeCRL(download);
            // The move comes before the in-memory swap, so an IOException from the move leaves the
            // parameters on the old CRL; clearCRL then drops the previous CRL so only the new one
            // is checked.
            Files.move(download.toPath(), crlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            crl = downloaded;
            params.clearCRL();
            params.setRevocationEnabled(true);
            params.addCrl(crl);
        } catch (CRLException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Runs on every outcome of the block above: after a successful move nothing remains at
            // this path, and after a decode failure it removes the rejected download.
            download.delete();
        }
    }



}
