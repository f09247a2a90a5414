/*
 * Loads a PKCS#11 key store from a smart card on Windows. isSupported finds the card's native
 * module path in the Windows registry through a bundled JNI registry library. It then builds an
 * inline SunPKCS11 configuration from that path and registers the resulting provider. load and
 * logout address that provider by its registered name, SunPKCS11-HKSmartCard, so isSupported must
 * succeed before load is called. The module path is cached in a static field shared by all
 * instances.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.CommonLogger;
import com.rennetix.common2.util.IOUtil;
import com.rennetix.common2.util.SystemUtil;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

public class SmartCardKeyStoreLoader extends AbstractKeyStoreLoader {

	/* HKSmartCard dll address */
	private static String smartcardDllPath = null;

	public boolean isSupported() {
		if (!SystemUtil.isWindows()) {
			return false;
		}
		return detectHKSmartCard();
	}

	@Override
	public KeyStoreType getType() {
		return KeyStoreType.SmartCard;
	}

	/**
	 * 获取现有电脑的e-Token的驱动
	 * 
	 * @return
	 */
	private boolean detectHKSmartCard() {
		// Only a path that was found is cached; a null result leaves the field null, so the
		// registry is queried again on the next call.
		if (smartcardDllPath == null) {
			smartcardDllPath = getHKSmartCardDllPath();
		}
		if (smartcardDllPath == null) {
			CommonLogger.debug("Can not find the smartcard dll.");
			return false;
		}
		String pkcs11HKSmartCardConfig = "name = HKSmartCard"
				+ "\n" + "library = " + smartcardDllPath;

		try {
			@SuppressWarnings("restriction")
			Provider pkcs11HKSmartCardProvider = Security.getProvider("SunPKCS11").configure("--" + pkcs11HKSmartCardConfig);
			// Checking by name keeps a second detection from registering the same provider twice.
			if (Security.getProvider(pkcs11HKSmartCardProvider.getName()) == null) {
				Security.addProvider(pkcs11HKSmartCardProvider);
			}
			CommonLogger.debug("Find SmartCard Reader !");
			return true;
		} catch (Exception e) {
			CommonLogger.debug("Can not find SmartCard Reader !", e);
			return false;
		}
	}

	public void logout() {
		clear();
		logoutProvider("SunPKCS11-HKSmartCard");
	}

	public KeyStore load(Object... params) {
		Provider provider = Security.getProvider("SunPKCS11-HKSmartCard");
		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection("".toCharArray());
		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, pwd);
		KeyStore smartCardKeyStore = null;
		try {
			// A failure here, for example with no card present, is wrapped in SecurityException.
			// Unlike the P12 loader, only keystore is set, not password.
			smartCardKeyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			throw new com.rennetix.common2.security.SecurityException("Load smartcard keystore fail!", e);
		}
		this.keystore = smartCardKeyStore;
		return smartCardKeyStore;
	}

	private String getHKSmartCardDllPath() {
		try {
			// The native registry reader must be loaded before any Registry call. Any failure on
			// this path, including a missing key or a value that is not a string, is printed and
			// reported as null.
			File _registryDll = installRegistryReaderDll();
			System.load(_registryDll.getAbsolutePath());
			RegistryKey registryKey = Registry.openSubkey(Registry.HKEY_LOCAL_MACHINE,
					"SOFTWARE\\SecureNet\\e-Cert Control Manager\\2.x", 1);
			RegistryValue registryValue = registryKey.getValue("PKCS11ModulePathA");
			RegStringValue stringValue = (RegStringValue) registryValue;
			return stringValue.getData();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private File installRegistryReaderDll() throws IOException {
		// The library is copied from the classpath to a new temporary file because System.load
		// needs a file on disk; deleteOnExit removes the file when the JVM exits.
		File _dllTempFile = File.createTempFile("_registry", ".dll");
		_dllTempFile.deleteOnExit();
		InputStream is = SmartCardKeyStoreLoader.class.getResourceAsStream("/ICE_JNIRegistry.dll");
		IOUtil.write(_dllTempFile, is);
		is.close();
		return _dllTempFile;
	}

}
