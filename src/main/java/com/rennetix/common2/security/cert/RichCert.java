/*
 * Holds an encryption and a signing certificate together with the KeyStoreLoader that owns their
 * private keys and the issuing CA. getCertificate selects a certificate by usage. getPrivateKey
 * asks the loader for that certificate's key and records it per certificate and usage.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.security.SecurityUsage;
import com.rennetix.common2.security.keystore.KeyStoreLoader;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class RichCert {

	private final CA ca;
	private final KeyStoreLoader keystoreLoader;

	private final Certificate encryptCertificate;
	private final Certificate signCertificate;

	/**
	 * Maps certificate, then usage, to the private key last fetched for it. Only putPrivateKey
	 * fills it.
	 */
	private final Map<Certificate, Map<SecurityUsage, PrivateKey>>	privateKeyMap = new HashMap<Certificate, Map<SecurityUsage, PrivateKey>>();

	protected RichCert(Certificate encryptCertificate,
			Certificate signCertificate, KeyStoreLoader keyStoreLoader, CA ca) {
		this.encryptCertificate = encryptCertificate;
		this.signCertificate = signCertificate;

		this.keystoreLoader = keyStoreLoader;
		this.ca = ca;
	}

	public CertExtraInfo getCertExtraInfo() {
		// Prefers the encryption certificate and falls back to the signing one.
		return CertExtraInfo.getExtraInfo((X509Certificate) (encryptCertificate == null ? signCertificate : encryptCertificate));
	}

	/**
	 * The result is always the loader's answer for the usage's certificate, and it is stored in
	 * privateKeyMap afterwards, a null answer included.
	 */
	public PrivateKey getPrivateKey(SecurityUsage usage) {
		PrivateKey pvk = getPrivateKey(getCertificate(usage), usage);
		Certificate cert = getCertificate(usage);
		pvk = keystoreLoader.getPrivateKey(cert, usage);
		putPrivateKey(cert, usage, pvk);
		return pvk;
	}

	private PrivateKey getPrivateKey(Certificate cert, SecurityUsage usage) {
		Map<SecurityUsage, PrivateKey> map = privateKeyMap.get(cert);
		if( map == null ) return null;
		return map.get(usage);
	}

	private void putPrivateKey(Certificate cert, SecurityUsage usage, PrivateKey privateKey) {
		Map<SecurityUsage, PrivateKey> map = privateKeyMap.get(cert);
		if( map == null ){
			map = new HashMap<SecurityUsage, PrivateKey>();
			privateKeyMap.put(cert, map);
		}
		map.put(usage, privateKey);
	}

	public boolean hasEncryptCert() {
		return getCertificate(SecurityUsage.Crypto) != null;
	}

	public boolean hasSignCert() {
		return getCertificate(SecurityUsage.Sign) != null;
	}
	/**
	 * A null usage prefers the encryption certificate. Crypto and Sign return their own
	 * certificate, which may be null, and any other usage throws RuntimeException.
	 */
	public Certificate getCertificate(SecurityUsage usage){
		if( usage == null ){
			if( encryptCertificate != null )
				return encryptCertificate;
			return signCertificate;
		}

		switch( usage ){
		case Crypto:
			return encryptCertificate;
		case Sign:
			return signCertificate;
		}
		throw new RuntimeException("such usage is not supported yet "+ usage );
	}
	public  CA getCA(){
		return ca;
	}

	public KeyStoreLoader getKeyStoreLoader() {
		return keystoreLoader;
	}

	public Provider getProvider(SecurityUsage usage) {
		return keystoreLoader.getProvider(usage);
	}

}
