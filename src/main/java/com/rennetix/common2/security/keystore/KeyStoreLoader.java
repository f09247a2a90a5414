package com.rennetix.common2.security.keystore;

import com.rennetix.common2.security.SecurityUsage;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.List;

/**
 * A loader keeps state: load fills it, and logout clears it.
 */
public interface KeyStoreLoader {
	/**
	 * current system support this type of keystore?
	 */
	public boolean isSupported();
	
	/**
	 * Each implementation returns one fixed type, which KeyStoreManager maps back to its class.
	 */
	public KeyStoreType getType();
	
	/**
	 * from provider get private key and certificate chain
	 */
	public Provider getProvider(SecurityUsage usage);
	
	/**
	 * Load keystore
	 * @param params some init parames.eg : password
	 */
	public KeyStore load(Object... params);
	
	/**
	 * Returns null before load and after logout.
	 */
	public KeyStore getKeyStore();
	
	public List<Certificate> getCertificates();
	
	public PrivateKey getPrivateKey(Certificate cert, SecurityUsage usage);

	public Certificate[] getCertificateChain(Certificate cert);
	
	/**
	 * PKCS11 loaders also log out of their registered provider.
	 */
	public void logout();
}
