package com.rennetix.common2.security.cert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Map;

/**
 * One implementation per certificate authority. CAManager keys instances by getName(), so each
 * implementation needs a distinct name.
 */
public interface CA {
	String getName();
	
	String getAbbreviateName();
	
	/**
	 * Get CRL of this CA
	 * @return
	 * @throws Exception 
	 */
	CRL getCrl(boolean needRefresh) throws Exception;
	
	/**
	 * Use this CA's CRL to check the given certificate if been revoked.
	 * @param cert
	 * @exception GeneralSecurityException
	 */
	void checkCertificate(Certificate cert) throws GeneralSecurityException;
	
	Collection<Certificate> search(Map<LdapSearchKeyWord, String> params) throws IOException, IllegalArgumentException ;
}
