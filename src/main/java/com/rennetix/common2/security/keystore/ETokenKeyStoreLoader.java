/*
 * Detects a token driver by configuring and registering a SunPKCS11 provider, then builds a PKCS11
 * key store from that provider with the PIN passed to load. Detection must run before load in the
 * same process, since load finds the provider only by its registered name.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.CommonLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

public class ETokenKeyStoreLoader extends AbstractKeyStoreLoader {

	@Override
	public boolean isSupported() {
		return detectEToken("eTpkcs11.dll");
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.EToken;
	}

	@SuppressWarnings("restriction")
	private boolean detectEToken(String dll) {
		CommonLogger.debug("start detectEToken");
		String pkcs11ETokenConfig = "name = EToken" + "\n" + "library = "
				+ System.getenv("windir") + "\\system32\\" + dll + "\n";

		Provider provider;
		try {
			provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ETokenConfig);

			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);

			// Registration alone is not enough here. The provider must also hold the value
			// "PKCS11" and offer at least one service; otherwise false is returned while the
			// provider stays registered.
			if (provider.containsValue("PKCS11")
					&& provider.getServices().size() > 0) {
				CommonLogger.debug("find EToken! ");
				return true;
			}
			return false;

		} catch (Exception e) {
			CommonLogger.debug("Can not find EToken !", e);
			return false;
		}
	}

	@Override
	public KeyStore load(Object... params) {
		// The first parameter's text becomes the PIN; with no parameters an empty PIN is used.
		String tmpPassword = "";
		if (params != null && params.length > 0)
			tmpPassword = "" + params[0].toString();

		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(
				tmpPassword.toCharArray());

		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11",
				Security.getProvider("SunPKCS11-EToken"), pwd);
		KeyStore eTokenKeyStore = null;
		try {
			eTokenKeyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			throw new com.rennetix.common2.security.SecurityException("EToken keystore init fail!"
					+ e.getMessage(), e);
		}

		keystore = eTokenKeyStore;
		this.password = tmpPassword;

		return eTokenKeyStore;
	}

	@Override
	public void logout() {
		clear();
		logoutProvider("SunPKCS11-EToken");
	}

}
