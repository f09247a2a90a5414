/*
 * Classifies an HBCA certificate's key usage from the digitalSignature bit (index 0) and the
 * dataEncipherment bit (index 3) of its KeyUsage extension.
 */
package com.rennetix.common2.security.cert;

import java.security.cert.X509Certificate;

public class HBCACert extends CertExtraInfo {

    public HBCACert(X509Certificate cert) {
        super(cert);
    }

    public CertUsageType getKeyUsageType() {

        boolean[] keyUsage = cert.getKeyUsage();

        if (keyUsage == null) {

            return CertUsageType.SignAndEncrypt;

        } else if (keyUsage[0] && !keyUsage[3]) {

            return CertUsageType.Sign;

        } else if (keyUsage[3] && !keyUsage[0]) {

            return CertUsageType.Encrypt;

        } else if (keyUsage[0] && keyUsage[3]) {

            return CertUsageType.SignAndEncrypt;

        } else {

            // Reached only when neither bit is set, for example a certificate that has only
            // keyCertSign.
            return CertUsageType.AllUsage;
        }

    }
}
