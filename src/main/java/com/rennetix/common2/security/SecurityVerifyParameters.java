/*
 * Holds the settings a certificate check reads: which checks are on (issuer, revocation, key
 * usage, validity date), the trust key store, the CRLs and the date to check against. getDefault
 * builds one shared instance with issuer, revocation and date checks on, and fills its trust store
 * and CRL list from KeyStoreUtil's default trust store and CAManager. Each later call refreshes
 * only the CRLs and the check date; the trust store and flags stay as first set.
 */
package com.rennetix.common2.security;

import com.rennetix.common2.security.cert.CAManager;
import com.rennetix.common2.security.keystore.KeyStoreUtil;

import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SecurityVerifyParameters {
	
	/**
	 * volatile so the new list that getDefault assigns is seen by other threads; getCrls hands out
	 * the live list, not a copy, so adding to it changes this instance.
	 */
	volatile List<CRL> crls = new ArrayList<CRL>();

	KeyStore trustCertStore = null;

	static SecurityVerifyParameters instance = null;

	/**
	 * Defaults to the time of construction; getDefault resets it to now on every call.
	 */
	Date date = new Date();

	boolean issuerCheckEnabled = false;

	boolean revocationEnabled = false;

	boolean usageCheckEnabled = false;

	boolean dateCheckEnabled = false;
	
	public List<CRL> getCrls() {
		return crls;
	}

	public void addCrl(CRL crl) {
		crls.add(crl);
	}

	public void addAllCRL(Collection<CRL> crls) {
		this.crls.addAll(crls);
	}
	
	public void clearCRL(){
		crls.clear();
	}

	public boolean isIssuerCheckEnabled() {
		return issuerCheckEnabled;
	}

	public void setIssuerCheckEnabled(boolean issuerCheckEnabled) {
		this.issuerCheckEnabled = issuerCheckEnabled;
	}

	public boolean isDateCheckEnabled() {
		return dateCheckEnabled;
	}

	public void setDateCheckEnabled(boolean dateCheckEnabled) {
		this.dateCheckEnabled = dateCheckEnabled;
	}

	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}

	public void setRevocationEnabled(boolean revocationEnabled) {
		this.revocationEnabled = revocationEnabled;
	}

	public boolean isUsageCheckEnabled() {
		return usageCheckEnabled;
	}

	public void setUsageCheckEnabled(boolean usageCheckEnabled) {
		this.usageCheckEnabled = usageCheckEnabled;
	}

	public KeyStore getTrustCertStore() {
		return trustCertStore;
	}

	public void setTrustCertStore(KeyStore trustCertStore) {
		this.trustCertStore = trustCertStore;
	}
	
	/**
	 * Set the check date of validate a cert.
	 * 
	 * @param date
	 */
	public void setCertCheckDate(Date date){
		this.date = date;
	}
	
	/**
	 * Get the check date of validate a cert.
	 * 
	 * @return the check date
	 */
	public Date getCertCheckDate(){
		return date;
	}

	/**
	 * One shared instance. A later call gives it a new CRL list, so a check still reading the old
	 * list is not disturbed.
	 */
	public static synchronized SecurityVerifyParameters getDefault() {
		// Later calls rebuild the CRL list from the current default trust store, although the
		// trust store field itself is not replaced.
		if (instance != null) {
			KeyStore keyStore = KeyStoreUtil.getDefaultTrustKeyStore();
			Collection<CRL> crls = getCRL(keyStore);
			instance.crls = new ArrayList<CRL>(crls);
			instance.setCertCheckDate(new Date());
			return instance;
		} else {
			instance = new SecurityVerifyParameters();
			instance.setIssuerCheckEnabled(true);
			instance.setUsageCheckEnabled(false);
			instance.setRevocationEnabled(true);
			instance.setDateCheckEnabled(true);

			KeyStore keystore = KeyStoreUtil.getDefaultTrustKeyStore();
			instance.setTrustCertStore(keystore);

			// load crls from keystore by loop
			Collection<CRL> crls = getCRL(keystore);
			for (CRL crl : crls) {
				instance.addCrl(crl);
			}

			return instance;
		}
	}

	/**
	 * Looks up one CRL per certificate in the store, keyed by its subject X.500 name. A
	 * certificate with no CRL is skipped, and a failed lookup is printed and skipped, so the
	 * result can be shorter than the certificate count or empty.
	 */
	private static Collection<CRL> getCRL(KeyStore keyStore) {
		Collection<CRL> crls = new ArrayList<CRL>();
		List<java.security.cert.Certificate> certs = KeyStoreUtil.getCertificates(keyStore);
		for (java.security.cert.Certificate cert :  certs) {
			X509Certificate xcert = (X509Certificate) cert;
			try {
				CRL crl = CAManager.getCRL(xcert.getSubjectX500Principal().toString(), false);
				if (crl != null) {
					crls.add(crl);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return crls;
	}

}
