/*
 * A CA implementation whose CRL is cached in a field. getCrl reads a saved CRL file or, when asked
 * or when none is saved, downloads the CRL through SearcherUtil, saves it and decodes it.
 * checkCertificate loads that cached CRL once and reuses it on later calls, and certificate search
 * is delegated to SearcherUtil.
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

/**
 * 广东CA (GDCA)
 */
public class GDCA implements CA {
	
	private CRL crl = null;
	
	GDCA() { }
	
	public String getName() {
		// This full distinguished name is the key under which CAManager stores and looks up this
		// CA.
		return "CN=GDCA Guangdong Certificate Authority, OU=Guangdong Certificate Authority, O=GDCA Certificate Authority, L=Guangzhou, ST=Guangdong, C=CN";
	}

	public String getAbbreviateName() {
		return "GDCA";
	}
	
	public CRL getCrl(boolean needRefresh) throws Exception {
		// The key resolves to e.g. rennetix.common.security.gdca.crl.saveas. If no saved file exists,
		// a download is forced.
		File crlFile = new File(IOUtil.getProperty("rennetix.common.security." + getAbbreviateName().toLowerCase() + ".crl.saveas"));
		if(crlFile == null || ! crlFile.exists()) { 
			needRefresh = true; 
		}

		if(needRefresh) {
			SearcherUtil searcherUtil = new SearcherUtil();
			
			byte[] bytes = searcherUtil.searchCRL(this);
			
			if (crlFile != null) {
				IOUtil.write(crlFile, bytes);
			}
			
			crl = CertUtil.decodeCRL(bytes);
			return crl;
		} 
		
		crl = CertUtil.decodeCRL(crlFile);
		return crl;
	}

	public void checkCertificate(Certificate cert) throws GeneralSecurityException {
		X509Certificate xcert = (X509Certificate) cert;

		try {
			// The CRL is loaded from disk only when nothing is cached yet; a newer CRL is used
			// only after getCrl(true) replaces the field.
			if(crl == null) {
				crl = (X509CRL) getCrl(false);
			}
		} catch (Exception ex) {
			throw new GeneralSecurityException("parse GDCA crl error!", ex);
		}

		boolean b;
		try {
			b = CertUtil.checkCertRevocation((X509CRL) crl, xcert);
			if(b) {
				throw new GeneralSecurityException("this GDCA certificate is revoke!");
			}
		} catch (Exception ex) {
			throw new GeneralSecurityException(ex.getMessage());
		}
	}

	public Collection<Certificate> search(Map<LdapSearchKeyWord, String> params) throws IOException, IllegalArgumentException {
		SearcherUtil searcherUtil = new SearcherUtil();
		return searcherUtil.searchCerts(params, this);
	}
}
