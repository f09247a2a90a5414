/*
 * Implements the CA interface for SZCA. getCrl returns the cached or freshly downloaded CRL,
 * checkCertificate rejects certificates listed in it, and search passes the Email and CN
 * parameters to SearcherUtil.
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
 * The CRL is cached in the file named by "rennetix.common.security.szca.crl.saveas" and refreshed
 * through SearcherUtil.
 */
public class SZCA implements CA {

	/**
	 * Package-private, so instances are made only from within this package.
	 */
	SZCA(){
		
	}
	@Override
	public String getName() {
		return "CN=SZCA, OU=szca, O=ShenZhen Certificate Authority, L=Shenzhen, ST=Guangdong, C=CN";
	}

	@Override
	public String getAbbreviateName() {
		return "SZCA";
	}

	@Override
	public CRL getCrl(boolean needRefresh) throws Exception{
		File crlFile = new File( IOUtil.getProperty("rennetix.common.security."+getAbbreviateName().toLowerCase()+".crl.saveas"));
		// A missing cache file forces a download even when the caller passed false.
		if( crlFile == null || (! crlFile.exists()) ){
			needRefresh = true;
		}
		
		if( needRefresh ){
			SearcherUtil searcherUtil = new SearcherUtil();
			byte[] bytes = searcherUtil.searchCRL(this);
			// Bytes are saved before decoding, so the next call without refresh reads them from
			// the file.
			if( crlFile != null ){
				IOUtil.write(crlFile, bytes);
			}
			return CertUtil.decodeCRL(bytes);
		}else{
			return CertUtil.decodeCRL(crlFile);
		}
	}

	@Override
	public void checkCertificate(Certificate cert) throws GeneralSecurityException {
		X509Certificate xcert = (X509Certificate) cert;
		X509CRL crl = null;
		try{
			crl = (X509CRL) getCrl(false);
		}catch(Exception ex){
			throw new GeneralSecurityException("get crl error!",ex);
		}
		try{ 
			boolean b = CertUtil.checkCertRevocation(crl, xcert);
			if( b ){
				throw new GeneralSecurityException("this certificate is revoke!");
			}
		}catch(Exception ex){
			throw new GeneralSecurityException(ex.getMessage());
		}
	}

	@Override
	public Collection<Certificate> search(Map<LdapSearchKeyWord, String> params) throws IOException, IllegalArgumentException{
		SearcherUtil searcherUtil = new SearcherUtil();
		return searcherUtil.searchCerts(params, this);
	}

}
