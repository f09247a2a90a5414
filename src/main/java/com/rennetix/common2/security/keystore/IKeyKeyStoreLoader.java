/*
 * Registers a SunPKCS11 provider for a token driver under Windows system32 and opens its PKCS11
 * key store with a PIN. isSupported performs the registration, so detection must run first in the
 * process for load to find the provider by its registered name.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.CommonLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

public class IKeyKeyStoreLoader extends AbstractKeyStoreLoader {

	@Override
	public boolean isSupported() {
		return detectIKey("dkck201.dll");
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.IKey;
	}

	@SuppressWarnings("restriction")
	private boolean detectIKey(String dll) {
		// Stays true unless configuring the provider throws; no check of the provider's services
		// follows.
		boolean success = true;

		String pkcs11AuthenexConfig = "name = IKey" + "\n" + "library = "
				+ System.getenv("windir") + "\\system32\\" + dll + "\n"
				+ "description = " + "Authenex Driverless PKI Token";

		Provider pkcs11AuthenexProvider = null;

		try {
			pkcs11AuthenexProvider = Security.getProvider("SunPKCS11").configure(
					"--" + pkcs11AuthenexConfig);

			// The provider is named SunPKCS11-IKey after the config name; an instance that is
			// already registered is kept rather than replaced.
			if (Security.getProvider(pkcs11AuthenexProvider.getName()) == null)
				Security.addProvider(pkcs11AuthenexProvider);

		} catch (Exception e) {
			success = false;
			CommonLogger.debug("Can not find IKey !", e);
			return success;
		}

		CommonLogger.debug("find IKey! ");
		return success;

	}

	@Override
	public KeyStore load(Object... params) {

		String tmpPassword = "";
		if (params != null && params.length > 0)
			tmpPassword = "" + params[0].toString();

		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(
				tmpPassword.toCharArray());

		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11",
				Security.getProvider("SunPKCS11-IKey"), pwd);
		KeyStore iKeyKeyStore = null;
		try {
			iKeyKeyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			throw new com.rennetix.common2.security.SecurityException("IKey keystore init fail!"
					+ e.getMessage(), e);
		}

		keystore = iKeyKeyStore;
		this.password = tmpPassword;

		return iKeyKeyStore;
	}

	@Override
	public void logout() {
		clear();
		logoutProvider("SunPKCS11-IKey");
	}

}
