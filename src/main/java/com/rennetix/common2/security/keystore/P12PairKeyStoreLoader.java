/*
 * Combines two loaders, one holding an encryption certificate and one a signing certificate,
 * behind the KeyStoreLoader interface. The constructor decides which is which from the key usage
 * of the first loader's first certificate. Later calls pick a loader by SecurityUsage: Crypto goes
 * to the encryption loader and Sign to the signing loader. The pair has no store of its own, so
 * getKeyStore and load throw, and each wrapped loader must be loaded before it is passed in.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.security.SecurityUsage;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 加密与签名P12证书的组合
 */
public class P12PairKeyStoreLoader implements KeyStoreLoader {
	KeyStoreLoader cryptoLoader;
	KeyStoreLoader signLoader;

	public P12PairKeyStoreLoader(KeyStoreLoader loader1, KeyStoreLoader loader2) {
		// loader1 must already hold at least one certificate, or get(0) throws.
		X509Certificate xcert = (X509Certificate) loader1.getCertificates().get(0);
		boolean[] keyUsage = xcert.getKeyUsage();
		// keyUsage[3] is dataEncipherment
		if (keyUsage != null && keyUsage[3]) {
			this.cryptoLoader = loader1;
			this.signLoader = loader2;
		} else {
			this.signLoader = loader1;
			this.cryptoLoader = loader2;
		}
	}

	@Override
	public KeyStore getKeyStore() {
		throw new RuntimeException("getKeyStore is not supported yet ");
	}

	@Override
	public final boolean isSupported() {
		return true;
	}

	@Override
	public final KeyStoreType getType() {
		return KeyStoreType.P12;
	}

	private KeyStoreLoader getKeyStoreLoader(SecurityUsage usage) {
		switch (usage) {
		case Crypto:
			return cryptoLoader;
		case Sign:
			return signLoader;
		default:
			throw new RuntimeException("such usage is not supported yet " + usage);
		}
	}

	@Override
	public Provider getProvider(SecurityUsage usage) {
		return this.getKeyStoreLoader(usage).getProvider(usage);
	}

	/**
	 * not supported
	 */
	public KeyStore load(Object... params) {
		throw new UnsupportedOperationException("Invoke encryptLoader & signLoader.load instead!");
	}

	@Override
	public List<Certificate> getCertificates() {
		// The signing certificates are appended to the list the encryption loader returns, so
		// encryption certificates come first in the result.
		List<Certificate> certs = cryptoLoader.getCertificates();
		certs.addAll(signLoader.getCertificates());
		return certs;
	}

	@Override
	public Certificate[] getCertificateChain(Certificate certificate) {

		// The encryption store is searched first. The signing store is searched only when nothing
		// there matches, and null comes back if neither store matches.
		Certificate[] chain = KeyStoreUtil.getCertificateChain(cryptoLoader.getKeyStore(), certificate);
		if (chain != null)
			return chain;
		else {
			return KeyStoreUtil.getCertificateChain(signLoader.getKeyStore(), certificate);
		}
	}

	@Override
	public PrivateKey getPrivateKey(Certificate certificate, SecurityUsage usage) {
		return this.getKeyStoreLoader(usage).getPrivateKey(certificate, usage);
	}

	@Override
	public void logout() {
	}

}
