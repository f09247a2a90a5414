/*
 * Supports a Windows token through a SunPKCS11 provider built from a fixed driver path under
 * system32. Detection registers the provider. load opens its PKCS11 key store with the given PIN
 * and keeps both for the inherited queries, and logout clears them and logs the provider out.
 * detectIBusDoubleCard adds a further check that only reads the provider already registered.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.CommonLogger;
import com.rennetix.common2.util.SystemUtil;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

public class IBusDoubleKeyStoreLoader extends AbstractKeyStoreLoader {

	@Override
	public boolean isSupported() {
		
		if(!SystemUtil.isWindows())
			return false;
		
		return detectIBusDouble();
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.IBusDouble;
	}

	@Override
	public void logout() {
		clear();
		logoutProvider("SunPKCS11-OCSCryptoki");
	}

	@SuppressWarnings("restriction")
	@Override
	public KeyStore load(Object... params) {
		String tmpPassword = "";
		if (params != null && params.length > 0)
			tmpPassword = "" + params[0].toString();

		// Relies on detectIBusDouble having registered this name earlier in the process.
		AuthProvider ap = (AuthProvider) Security
				.getProvider("SunPKCS11-OCSCryptoki");

		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(
				tmpPassword.toCharArray()); // 登录密码

		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", ap,
				pwd);
		KeyStore iBusKeyStore = null;
		try {
			iBusKeyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			CommonLogger.warn("eKey keystore init fail!");
			throw new com.rennetix.common2.security.SecurityException("Load iBusKeyStore fail! "
					+ e.getMessage(), e);
		}

		keystore = iBusKeyStore;
		this.password = tmpPassword;
		
		return iBusKeyStore;
	}

	@SuppressWarnings("restriction")
	private boolean detectIBusDouble() {

		String iBusDoubleConfig = "name = OCSCryptoki" + "\n" + "library = "
				+ System.getenv("windir") + "\\system32\\" + "OCSCryptoki.dll"
				+ "\n" + "description = " + "Authenex Driverless PKI Token";

		Provider iBusDoubleProvider = null;
		try {
			iBusDoubleProvider = Security.getProvider("SunPKCS11").configure(
					"--" + iBusDoubleConfig);

			if (Security.getProvider(iBusDoubleProvider.getName()) == null)
				Security.addProvider(iBusDoubleProvider);

		} catch (Exception e) {
			CommonLogger.debug("Can not find ibus double !", e);
			return false;
		}

		CommonLogger.debug("Find the ibus double !");
		return true;
	}

	@SuppressWarnings("restriction")
	public boolean detectIBusDoubleCard() {
		Provider oCSProvider = Security.getProvider("SunPKCS11-OCSCryptoki");
		if (oCSProvider == null)
			return false;

		if (oCSProvider.containsValue("PKCS11")
				&& oCSProvider.getServices().size() > 0) {
			return true;
		}
		return false;
	}
	


}
