/*
 * Issuer-specific view of a certificate that adds reading one extension, identified by its OID, as
 * UTF-8 text.
 */
package com.rennetix.common2.security.cert;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;

/**
 * GDCA 颁发的证书
 */
public class GDCACert extends CertExtraInfo {

	public GDCACert(X509Certificate cert) {
		super(cert);
	}

	public String getNetworkTrustedId() {
		byte[] derEncodedBytes = cert.getExtensionValue("1.2.86.21.1.3");
		
		if(derEncodedBytes == null) { return null; }
		
		// skip the 2-byte DER header of the extension value
        byte[] realContents = new byte[derEncodedBytes.length - 2];
        // The two skipped bytes are a tag and a one-byte length, which in DER covers only contents
        // shorter than 128 bytes; a missing extension has already returned null before this point.
        System.arraycopy(derEncodedBytes, 2, realContents, 0, derEncodedBytes.length - 2);
        
        try {
			return new String(realContents, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public static void main(String[] args) throws Exception {
	}
}
