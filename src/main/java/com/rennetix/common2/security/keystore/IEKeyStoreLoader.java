/*
 * Opens the Windows user certificate store through the platform's Windows-MY key store type.
 * params are ignored and password is not set here.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.util.SystemUtil;

import java.security.KeyStore;

public class IEKeyStoreLoader extends AbstractKeyStoreLoader {


	@Override
	public boolean isSupported() {
		return SystemUtil.isWindows();
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.IE;
	}

	@Override
	public void logout() {
		clear();
	}

	@Override
	public KeyStore load(Object... params) {

		KeyStore ieKeyStore = null;
		try {
			ieKeyStore = KeyStore.getInstance("Windows-MY");
			// This store type reads from the operating system, so neither a stream nor a password
			// is passed.
			ieKeyStore.load(null, null);
		} catch (Exception e) {
			throw new com.rennetix.common2.security.SecurityException("Init IE keystore fail! "
					+ e.getMessage(), e);
		}
		
		KeyStoreUtil.changeAlias(ieKeyStore);
		
		keystore = ieKeyStore;
		
		return ieKeyStore;
	}

}
