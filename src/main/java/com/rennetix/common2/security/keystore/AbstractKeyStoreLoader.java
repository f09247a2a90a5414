/*
 * Keeps the loaded KeyStore and the PIN given to load, which the token-specific loaders share, and
 * answers certificate, chain, private-key and provider queries from that state. Subclasses set
 * both fields in load and reset them through clear in logout, so the queries expect load to have
 * run first.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.security.SecurityUsage;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.List;

public abstract class AbstractKeyStoreLoader implements KeyStoreLoader {

	/**
	 * Set by a subclass's load; null before that and after clear.
	 */
	protected KeyStore keystore;
	protected String password = "";

	@Override
	public KeyStore getKeyStore() {
		return keystore;
	}

	public void clear() {
		this.keystore = null;
		this.password = "";
	}

	/**
	 * Looks the provider up by name in the global Security registry. A name that is not registered
	 * is ignored, and any exception from logout is printed rather than thrown.
	 */
	public void logoutProvider(String providerName) {

		try {
			Provider pro = Security.getProvider(providerName);

			if (pro == null)
				return;

			AuthProvider authProvider = null;
			if (pro instanceof AuthProvider) {
				authProvider = (AuthProvider) pro;
				if (authProvider != null) {
					authProvider.logout();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Provider getProvider(SecurityUsage usage) {
		if (keystore == null) {
			throw new RuntimeException("KeyStore is not initialized.");
		}

		return keystore.getProvider();
	}

	@Override
	public List<Certificate> getCertificates() {
		if (keystore == null) {
			throw new RuntimeException("KeyStore is not initialized.");
		}

		return KeyStoreUtil.getCertificates(keystore);
	}

	@Override
	public Certificate[] getCertificateChain(Certificate certificate) {
		return KeyStoreUtil.getCertificateChain(keystore, certificate);
	}

	@Override
	public PrivateKey getPrivateKey(Certificate cert, SecurityUsage usage) {

		// Any failure, including the missing-key case below, leaves this method as a
		// RuntimeException that wraps the cause.
		try {
			PrivateKey key = KeyStoreUtil.getPrivateKey(keystore, cert,
					password);
			if (key == null)
				throw new RuntimeException(
						"Can not find the private key by the current.");

			return key;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
