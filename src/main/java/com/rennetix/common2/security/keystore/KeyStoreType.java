package com.rennetix.common2.security.keystore;

/**
 * Each constant needs a case in KeyStoreManager.getKeyStoreLoader, or that method throws
 * IllegalArgumentException for it.
 */
public enum KeyStoreType {
	/**
	 * P12(PFX): pfx
	 */
	P12,
	/**
	 * IE
	 */
	IE,
	/**
	 * Smart Card
	 */
	SmartCard,
	/**
	 * haotai IBusDouble UKey
	 */
	IBusDouble,
	/**
	 * EKey
	 */
	EKey,
	/**
	 * Hollycom IKey
	 */
	IKey,
	/**
	 * EToken
	 */
	EToken
}
