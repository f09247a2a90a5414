/*
 * Keeps one CA instance per name in a static map, filled at class load from the default trust
 * store. Each stored certificate whose subject contains one of four marker strings registers the
 * matching CA implementation. Lookups then go by the value of CA.getName(), not by the marker
 * string.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.security.keystore.KeyStoreUtil;

import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CAManager {
	private static Map<String, CA> caMap = new HashMap<String, CA>();
	static {

		KeyStore keyStore = KeyStoreUtil.getDefaultTrustKeyStore(); 
		
		List<Certificate> certs = KeyStoreUtil.getCertificates(keyStore);
		
		for(Certificate cert : certs) {
			X509Certificate xcert = (X509Certificate)cert;
			
			// The tests run in this order and only the first match registers, so a subject holding
			// several markers adds one CA; repeated matches across certificates are absorbed by
			// addCA.
			if(xcert.getSubjectX500Principal().toString().indexOf("Hongkong Post e-Cert CA 1") != -1) {
				CAManager.addCA(new HKPostCA());
			} else if(xcert.getSubjectX500Principal().toString().indexOf("HBCA") != -1) {
				CAManager.addCA(new HBCA());
			} else if(xcert.getSubjectX500Principal().toString().indexOf("SZCA") != -1) {
				CAManager.addCA(new SZCA());
			} else if (xcert.getSubjectX500Principal().toString().indexOf("GDCA") != -1) {
				CAManager.addCA(new GDCA());
			}
		}
		
		

	}
	private CAManager() { }
	
	/**
	 * add a ca extension into this manager. 
	 */
	public static void addCA(CA ca) {
		// The first instance registered under a name is kept; later ones with the same name are
		// ignored rather than replacing it.
		if(!caMap.containsKey(ca.getName())) {
			caMap.put(ca.getName(), ca);
		}
	}
	
	
	/**
	 * 获得某一CA实例
	 * @param caName
	 * @return
	 */
	public static CA getCA(String caName) {
		return caMap.get(caName);
	}
	
	/**
	 * 获得某一CA的CRL
	 * @param caName
	 * @return
	 * @throws Exception 
	 */
	public static CRL getCRL(String caName, boolean needRefresh) throws Exception {
		// An unknown name yields null instead of an exception.
		CA ca = caMap.get(caName);
		if(ca != null) {
			return ca.getCrl(needRefresh);
		} else {
			return null;
		}
	}
}
