/*
 * Describes one certificate authority by its fixed name and abbreviation, and uses SearcherUtil
 * for revocation checks and certificate lookups. checkCertificate loads the CRL through
 * getCrl(false), which reads the saved file unless that file is missing. When it is missing,
 * getCrl downloads the CRL, rewrites the file and decodes the downloaded bytes. No CRL is kept in
 * memory, so every check decodes the CRL again.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

public class HBCA implements CA {

    HBCA() {
    }

    public String getName() {

        return "CN=HBCA, O=HuiBei Digital Certificate Authority Center CO.LTD, L=WUHAN, ST=HUBEI, C=CN";
    }

    public String getAbbreviateName() {
        return "HBCA";
    }

    /**
     * The CRL is cached in the file named by the ".crl.saveas" property, e.g.
     * rennetix.common.security.hbca.crl.saveas. A missing file forces a download, which then
     * overwrites the file. The property must be set, because new File(null) throws
     * NullPointerException.
     */
    public CRL getCrl(boolean needRefresh) throws Exception {
        File crlFile = new File(IOUtil.getProperty("rennetix.common.security." + getAbbreviateName().toLowerCase() + ".crl.saveas"));
        if (crlFile == null || !crlFile.exists()) {
            needRefresh = true;
        }

        if (needRefresh) {
            SearcherUtil searcherUtil = new SearcherUtil();
            // The download is written to the file before it is decoded, so bytes that fail to
            // decode still replace the saved copy.
            byte[] bytes = searcherUtil.searchCRL(this);

            if (crlFile != null) {
                IOUtil.write(crlFile, bytes);
            }

            return CertUtil.decodeCRL(bytes);
        } else {
            return CertUtil.decodeCRL(crlFile);
        }
    }

    public void checkCertificate(Certificate cert) throws GeneralSecurityException {

        X509Certificate xcert = (X509Certificate) cert;

        X509CRL crl = null;
        try {
            // Passing false uses the saved file whenever it exists, so an old file is not
            // refreshed here.
            crl = (X509CRL) getCrl(false);
        } catch (Exception ex) {
            throw new GeneralSecurityException("get HBCA crl error!", ex);
        }
        try {
            boolean b = CertUtil.checkCertRevocation(crl, xcert);



            if (b) {
                throw new GeneralSecurityException("this HBCA certificate is revoke!");
            }



        } catch (Exception ex) {
            // Only the message survives this rewrap, including for the revocation exception thrown
            // just above, so the original cause is not attached.
            throw new GeneralSecurityException(ex.getMessage());
        }
    }

    public Collection<Certificate> search(Map<LdapSearchKeyWord, String> params) throws IOException, IllegalArgumentException {
        SearcherUtil searcherUtil = new SearcherUtil();
        return searcherUtil.searchCerts(params, this);
    }
}
