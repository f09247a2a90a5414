/*
 * Groups the X.509 certificates of a KeyStoreLoader into encryption and signing pairs, and wraps
 * each pair in a RichCert with the CA found by its issuer name. getKeyPairs first emits dual-use
 * certificates paired with themselves. It then sorts the rest so certificates with the same
 * issuer, subject and validity sit side by side, and pairs those neighbours. A certificate without
 * a partner becomes a one-sided pair.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.security.cert.CertExtraInfo.CertUsageType;
import com.rennetix.common2.security.keystore.KeyStoreLoader;
import com.rennetix.common2.security.keystore.KeyStoreManager;
import com.rennetix.common2.security.keystore.KeyStoreType;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class RichCertKeyStoreLoader {

	private final KeyStoreLoader loader;

	public RichCertKeyStoreLoader(KeyStoreLoader loader) {
		this.loader = loader;
	}

	public List<RichCert> getRichCerts(){
		List<RichCert> richCertList = new ArrayList<RichCert>();
		for( Entry<Certificate, Certificate> keyPair : getKeyPairs(this.loader)){
			Certificate cryptoCert = keyPair.getKey();
			Certificate signCert = keyPair.getValue();

			// Skips pairs where neither side is an X.509 certificate.
			if(! ( cryptoCert instanceof X509Certificate || signCert instanceof X509Certificate) )
				continue;

			// The CA is looked up from the encryption certificate's issuer, or from the signing
			// one's when there is no encryption certificate.
			Certificate cert = cryptoCert == null ? signCert : cryptoCert;
			richCertList.add(new RichCert(cryptoCert, signCert, this.loader, CAManager.getCA(
					((X509Certificate)cert).getIssuerX500Principal().toString()
				)));
		}
		return richCertList;
	}

	/**
	 * Returns 0 when the issuer, subject, notBefore and notAfter string forms all match, and 1
	 * otherwise, so it tests sameness, not order.
	 */
	public static int compareCertificate(X509Certificate cert1, X509Certificate cert2) {
		String issuer1 = cert1.getIssuerX500Principal().toString();
		String startDate1 = cert1.getNotBefore().toString();
		String endDate1 = cert1.getNotAfter().toString();
		String subject1 = cert1.getSubjectX500Principal().toString();

		String issuer2 = cert2.getIssuerX500Principal().toString();
		String startDate2 = cert2.getNotBefore().toString();
		String endDate2 = cert2.getNotAfter().toString();
		String subject2 = cert2.getSubjectX500Principal().toString();

		if (issuer1.equals(issuer2) && subject1.equals(subject2)
				&& startDate1.equals(startDate2) && endDate1.equals(endDate2)) {
			return 0;
		}
		return 1;
	}

	public static List<Entry<Certificate, Certificate>> getKeyPairs(KeyStoreLoader loader) {
		List<Entry<Certificate, Certificate>> result = new ArrayList<Entry<Certificate, Certificate>>();
		List<Certificate> certs = loader.getCertificates();

		List<X509Certificate> xcerts = new ArrayList<X509Certificate>();
		for (Certificate cert : certs) {
			// Keeps only certificates whose issuer type CertExtraInfo recognises.
			if (cert instanceof X509Certificate && CertExtraInfo.getIssuerType(cert) != null) {
				xcerts.add((X509Certificate)cert);
			}
		}

		List<X509Certificate> singleCerts = getSingleCertificate(xcerts);
		// Dual-use certificates go first, each paired with itself, so one certificate serves both
		// roles.
		Collections.sort(singleCerts, new CertificateComparator());
		for( X509Certificate xcert : singleCerts ){
			result.add(buildPairKey(xcert,xcert));
		}
		// Removes the dual-use certificates so they are not paired a second time.
		xcerts.removeAll(singleCerts);

		Collections.sort(xcerts, new CertificateComparator());
		// For example, sorted [A1, A2, B] where A1 and A2 match gives (A1, A2) and then B alone.
		// The i++ skips the partner already used.
		for (int i = 0; i < xcerts.size(); i++) {
			X509Certificate cert1 = xcerts.get(i);
			X509Certificate cert2 = null;
			if (i + 1 < xcerts.size()) {
				cert2 = xcerts.get(i + 1);
			}
			if (cert2 != null && compareCertificate(cert1, cert2) == 0) {
				result.add(buildPairKey(cert1, cert2));
				i++;
			} else {
				result.add(buildPairKey(cert1, null));
			}
		}
		return result;
	}
	
	static List<X509Certificate> getSingleCertificate( List<X509Certificate> certs ){
		List<X509Certificate> singleCerts = new ArrayList<X509Certificate>();
		for(X509Certificate xcert : certs ){
			// Only SignAndEncrypt and AllUsage count as single certificates, and every other type
			// is left for pairing.
			CertUsageType type = CertExtraInfo.getExtraInfo(xcert).getKeyUsageType();
			switch( type ){
			case SignAndEncrypt:
				singleCerts.add(xcert);
				break;
			case AllUsage:
				singleCerts.add(xcert);
				break;
			}
		}
		return singleCerts;
	}

	/**
	 * The key is the certificate with dataEncipherment set, otherwise the second one. So (signCert,
	 * null) yields key null and value signCert.
	 */
	private static Entry<Certificate, Certificate> buildPairKey(X509Certificate cert1, X509Certificate cert2){
		// A one-entry map serves only to build the Entry. For a certificate paired with itself,
		// key and value are the same object.
		Map<Certificate, Certificate> map = new HashMap<Certificate, Certificate>();
		if( checkCertCryptoUsage(cert1) ){
			map.put(cert1, cert2);
		}else{
			map.put(cert2, cert1);
		}
		return map.entrySet().iterator().next();
	}
	
	/**
	 * Index 3 of X.509 KeyUsage is dataEncipherment, the bit by which CertExtraInfo tells an
	 * encryption certificate. A certificate without a KeyUsage extension counts as not for encryption.
	 */
	public static boolean checkCertCryptoUsage(X509Certificate cert) {
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null) {
			return keyUsage[3];
		}
		return false;
	}

	/**
	 * Orders by subject, issuer and validity strings, so certificates that compareCertificate
	 * matches compare as equal and sit next to each other.
	 */
	static class CertificateComparator implements Comparator<X509Certificate> {

		public int compare(String s1, String s2) {
			return s1.compareTo(s2);
		}

		public int compare(X509Certificate o1, X509Certificate o2) {
			String s1 = o1.getSubjectX500Principal().toString() + o1.getIssuerX500Principal()
					+ o1.getNotBefore() + o1.getNotAfter();
			String s2 = o2.getSubjectX500Principal()
					.toString() + o2.getIssuerX500Principal() + o2.getNotBefore() + o2.getNotAfter();
			// Matching certificates compare as 0, and others are ordered by the concatenated
			// subject, issuer and validity string.
			return compareCertificate(o1, o2) == 0 ? compareCertificate(o1, o2)
					: compare(s1, s2);
		}

	}

	/**
	 * Loads a P12 keystore from a fixed file and prints the RichCert list built from it.
	 */
	public static void main(String[] args) throws Exception {
		KeyStoreLoader loader = KeyStoreManager.getKeyStoreLoader(KeyStoreType.P12);
		loader.load("/home/user/cert/sample/d.pfx","<keystore-password>");
		RichCertKeyStoreLoader richCertLoader = new RichCertKeyStoreLoader(loader);
		System.out.println(richCertLoader.getRichCerts());
	}
}
