/*
 * Registers a SunPKCS11 provider for a Windows token driver under system32, then opens its PKCS11
 * key store with a PIN. isSupported does the registration, so it must run in the process before
 * load, because load finds the provider only by its registered name. logout clears the stored
 * state and logs that provider out.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.CommonLogger;
import com.rennetix.common2.util.SystemUtil;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

public class EKeyKeyStoreLoader extends AbstractKeyStoreLoader {

	@Override
	public boolean isSupported() {

		if (!SystemUtil.isWindows())
			return false;

		// The second driver is tried only when configuring the first one throws.
		return detectEKey("EMpkcs11.dll") || detectEKey("apkcs11.dll");// for ekey
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.EKey;
	}

	@SuppressWarnings("restriction")
	private boolean detectEKey(String dll) {
		String pkcs11AuthenexConfig = "name = AuthenexKey" + "\n"
				+ "library = " + System.getenv("windir") + "\\system32\\" + dll
				+ "\n" + "description = " + "Authenex Driverless PKI Token"
				+ "\n" + "attributes(*,CKO_PRIVATE_KEY,*) = {" + "\n"
				+ "CKA_SENSITIVE = false" + "\n" + "}";

		Provider pkcs11AuthenexProvider = null;
		try {
			// A leading "--" makes configure read the text as inline configuration. The new
			// provider is named SunPKCS11- followed by the config name, and load and logout look
			// up that name.
			pkcs11AuthenexProvider = Security.getProvider("SunPKCS11").configure(
					"--" + pkcs11AuthenexConfig);

			// Skipping a name that is already registered keeps repeated detection from adding the
			// same provider twice; the earlier instance stays in use.
			if (Security.getProvider(pkcs11AuthenexProvider.getName()) == null)
				Security.addProvider(pkcs11AuthenexProvider);

		} catch (Exception e) {
			CommonLogger.debug("Can not find EKey !", e);
			return false;
		}
		CommonLogger.debug("find EKey! ");
		return true;

	}

	@Override
	public KeyStore load(Object... params) {
		String password = "";
		if (params != null && params.length > 0)
			password = "" + params[0].toString();

		AuthProvider ap = (AuthProvider) Security
				.getProvider("SunPKCS11-AuthenexKey");

		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(
				password.toCharArray()); // 登录密码

		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", ap,
				pwd);
		KeyStore eKeyKeyStore = null;
		try {
			eKeyKeyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			throw new com.rennetix.common2.security.SecurityException("Load E-Key keystore fail! "
					+ e.getMessage(), e);
		}

		keystore = eKeyKeyStore;
		this.password = password;

		return eKeyKeyStore;
	}

	@Override
	public void logout() {
		clear();
		logoutProvider("SunPKCS11-AuthenexKey");
	}

}
