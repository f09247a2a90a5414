/*
 * Loads a password-protected PKCS#12 file into a KeyStore and keeps the store and its password in
 * the inherited keystore and password fields; logout hands over to the inherited clear.
 */
package com.rennetix.common2.security.keystore;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

public class P12KeyStoreLoader extends AbstractKeyStoreLoader {

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public final KeyStoreType getType() {
		return KeyStoreType.P12;
	}

	public void logout() {
		clear();
	}

	/**
	 * @param params[0] : p12 file path , params[1] : p12 password
	 */
	public KeyStore load(Object... params) {
		// With null or fewer than two parameters, nothing is loaded, state is left as it was and
		// null is returned. params[0] may be a String path or a File, and params[1] must be the
		// password String.
		if (params != null && params.length >= 2) {
			File file = null;
			if (params[0] instanceof String)
				file = new File((String) params[0]);
			else
				file = (File) params[0];

			String tmpPassword = (String) params[1];

			KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(tmpPassword.toCharArray());
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", Security.getProvider("SunJSSE"), file, pwd);
			try {
				KeyStore keyStore = builder.getKeyStore();
				// The fields are set only after the store has loaded, so a failed load leaves any
				// earlier keystore and password in place.
				this.keystore = keyStore;
				this.password = tmpPassword;
				return keyStore;
			} catch (KeyStoreException e) {
				throw new com.rennetix.common2.security.SecurityException("Load p12 keystore fail !", e);
			}

		}

		return null;
	}
}
