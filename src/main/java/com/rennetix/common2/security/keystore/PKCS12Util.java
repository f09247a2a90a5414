/*
 * Re-encrypts PKCS#12 files under a new password, writing the result over the original file.
 * changeP12Password copies the first entry into a fresh store with the default PKCS12
 * implementation. modifyP12Password reloads and stores the whole file through the Bouncy Castle
 * provider. Both read the file with the old password before the output stream opens and truncates
 * it.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class PKCS12Util {

	private PKCS12Util() {
	}

	/**
	 * change password for p12 file.
	 * 
	 * @param p12File p12 file path
	 * @param oldPassword
	 * @param newPassword
	 * @throws IOException
	 */
	public static void changeP12Password(File p12File, String oldPassword, String newPassword) throws IOException {
		if (!p12File.exists())
			throw new RuntimeException("P12 file not found!");

		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			fis = new FileInputStream(p12File);
			ks.load(fis, oldPassword.toCharArray());

			KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(oldPassword.toCharArray());
			// Only the first alias is copied, so any further entries are dropped from the
			// rewritten file. The entry is recovered with the old password and protected with the
			// new one.
			String alias = ks.aliases().nextElement();
			KeyStore.Entry en = ks.getEntry(alias, pwd);
			KeyStore newKeyStore = KeyStore.getInstance("PKCS12");
			KeyStore.PasswordProtection pwd2 = new KeyStore.PasswordProtection(newPassword.toCharArray());

			// Loading with a null stream initialises an empty store, which a KeyStore must be
			// before setEntry or store can be used.
			newKeyStore.load(null, null);
			newKeyStore.setEntry(alias, en, pwd2);

			fos = new FileOutputStream(p12File);
			newKeyStore.store(fos, newPassword.toCharArray());

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("change P12file password fail : " + e.getMessage(), e);
		} finally {
			IOUtil.close(fis);
			IOUtil.close(fos);
		}
	}

	public static void modifyP12Password(File p12File, String oldPassword, String newPassword) {
		// addProvider leaves the provider list unchanged when a provider with the same name is
		// already installed, so repeated calls register it only once.
		Security.addProvider(new BouncyCastleProvider());

		if (!p12File.exists())
			throw new RuntimeException("P12 file not found!");

		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			fis = new FileInputStream(p12File);
			ks.load(fis, oldPassword.toCharArray());
			// The output stream opens only after load has consumed the file, because
			// FileOutputStream truncates it. store then writes every entry under the new store
			// password.
			fos = new FileOutputStream(p12File);
			ks.store(fos, newPassword.toCharArray());

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Modify p12 file password fail.", e);
		} finally {
			IOUtil.close(fis);
			IOUtil.close(fos);
		}
	}

	public static void main(String[] args) {

	}

}
