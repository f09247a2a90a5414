/*
 * Reads, writes and inspects Java key stores from files, streams and PKCS#12 files, and pulls
 * certificates, chains and keys out of them. Most helpers start from parseKeyStore, which builds a
 * KeyStore of the requested type and loads it with the given password. The others then walk the
 * store's aliases or query single entries. Writing helpers load a store, change it in memory and
 * store it to a file. changeAlias renames entries in place through reflection on the store's
 * internal fields, using getField and executeMethod.
 */
package com.rennetix.common2.security.keystore;

import com.rennetix.common2.security.SecurityVerifyParameters;
import com.rennetix.common2.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class KeyStoreUtil {

	private KeyStoreUtil() {
	}

	/**
	 * 导入证书到keystore
	 * 
	 * @param alias 证书的别名, 如果存在,则覆盖
	 * @param cert X509规范的证书
	 * @param keystore 原keystore文件
	 * @param password 原keystore的密码
	 * @param saveKeystore 存放keystore的文件
	 * @param newPass 存放keystore的密码
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static void setCertificateEntry(String alias, X509Certificate cert, File keystore, String password, File saveKeystore, String newPass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// parseKeyStore reads the whole source file and closes its stream before the output stream
		// below is opened, which is why saveKeystore may be the same file as keystore without
		// losing data to truncation.
		KeyStore ks = KeyStoreUtil.parseKeyStore(keystore, password, KeyStore.getDefaultType());
		// setCertificateEntry replaces any existing entry under the same alias, so importing again
		// under one alias still leaves a single entry.
		ks.setCertificateEntry(alias, cert);

		// The store is written with newPass, so from then on the saved file must be opened with
		// newPass rather than password.
		FileOutputStream fos = new FileOutputStream(saveKeystore);
		ks.store(fos, newPass.toCharArray());
		IOUtil.close(fos);
	}

	/**
	 * Writes back into the source file with its current password, relying on the read-before-write
	 * order in the full overload.
	 */
	public static void setCertificateEntry(String alias, X509Certificate cert, File keystore, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		setCertificateEntry(alias, cert, keystore, password, keystore, password);
	}

	/**
	 * 获取keystore中所有的证书
	 * 
	 * @param keystore
	 * @param password
	 * @param keystoreType
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static Map<String, X509Certificate> getCertEntryMap(File keystore, String password, String keystoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		Map<String, X509Certificate> entryMap = new HashMap<String, X509Certificate>();

		KeyStore ks = KeyStoreUtil.parseKeyStore(keystore, password, keystoreType);
		Enumeration<String> iter = ks.aliases();
		// Aliases with no certificate, such as secret-key entries, give null from getCertificate
		// and are left out of the map. The map follows HashMap order, not store order.
		while (iter.hasMoreElements()) {
			String alias = iter.nextElement();
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			if (cert != null) {
				entryMap.put(alias, cert);
			}
		}
		return entryMap;
	}

	/**
	 * 根据文件解析KeyStore
	 * 
	 * @param keystore keystore文件
	 * @param password keystore密码
	 * @param keystoreType keystore类型
	 * @return 解析后的{@link KeyStore}对象
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyStore parseKeyStore(File keystore, String password, String keystoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(keystoreType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The finally block closes the file stream whether or not load succeeds, for example when
		// a wrong password makes load throw IOException.
		InputStream fis = new FileInputStream(keystore);
		try {
			ks.load(fis, password.toCharArray());
		} finally {
			IOUtil.close(fis);
		}

		return ks;
	}

	/**
	 * Unlike the File overload, this one leaves the given stream open, so closing it is the
	 * caller's job.
	 */
	public static KeyStore parseKeyStore(InputStream keystore, String password, String keystoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(keystoreType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ks.load(keystore, password.toCharArray());

		return ks;
	}

	/**
	 * 获取keystore所有的别名
	 * 
	 * @param ks
	 * @return
	 * @throws KeyStoreException
	 */
	public static List<String> listAliases(KeyStore ks) throws KeyStoreException {
		List<String> aliases = new ArrayList<String>();
		// The list keeps the order in which the store's aliases enumeration yields them.
		Enumeration en = ks.aliases();
		while (en.hasMoreElements()) {
			aliases.add((String) en.nextElement());
		}

		return aliases;
	}

	/**
	 * 根据别名获取私钥
	 * 
	 * @param ks
	 * @param alias
	 * @param password
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public static PrivateKey getPrivateKey(KeyStore ks, String alias, String password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// A null or empty password reaches getKey as a null password; any other value is passed as
		// characters.
		return (PrivateKey) ks.getKey(alias, (!"".equals(password) && password != null) ? password.toCharArray() : null);
	}

	/**
	 * 根据证书获取私钥
	 * 
	 * @param ks
	 * @param cert
	 * @param password
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public static PrivateKey getPrivateKey(KeyStore ks, Certificate cert, String password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Unlike the alias overload, this one always converts the password, so password must not
		// be null.
		String alias = ks.getCertificateAlias(cert);
		return (PrivateKey) ks.getKey(alias, password.toCharArray());
	}

	/**
	 * 获取证书 alias为证书的别名
	 * 
	 * @param ks
	 * @param alias
	 * @return
	 * @throws KeyStoreException
	 */
	public static Certificate getCertificate(KeyStore ks, String alias) throws KeyStoreException {
		return ks.getCertificate(alias);
	}

	/**
	 * 获取alias别名对应的公钥
	 * 
	 * @param ks
	 * @param alias
	 * @return
	 * @throws KeyStoreException
	 */
	public static PublicKey getPublicKey(KeyStore ks, String alias) throws KeyStoreException {
		// getCertificate gives null for an unknown alias, so the alias must name an entry that
		// holds a certificate.
		return getCertificate(ks, alias).getPublicKey();
	}

	/**
	 * 获取Default Type的KeyStore
	 * 
	 * @param keystore
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyStore parseDefaultTypeKeyStore(File keystore, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return parseKeyStore(keystore, password, KeyStore.getDefaultType());
	}

	/**
	 * 获取PKCS12的KeyStore
	 * 
	 * @param p12File
	 * @param password
	 * @return
	 */
	public static KeyStore parseP12KeyStore(File p12File, String password) throws KeyStoreException {
		KeyStore.PasswordProtection pwd = new KeyStore.PasswordProtection(password.toCharArray());
		// The file is read only when getKeyStore is called, so a missing file or a wrong password
		// surfaces there as KeyStoreException.
		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", Security.getProvider("SunJSSE"), p12File, pwd);
		return builder.getKeyStore();
	}

	/**
	 * 获取PKCS12中的X509Certificate
	 * 
	 * @param p12File
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 */
	public static X509Certificate getCertificateInP12(File p12File, String password) throws KeyStoreException {
		KeyStore ks = parseP12KeyStore(p12File, password);
		// Only the first alias is used, so the file is expected to carry one entry. An empty store
		// makes nextElement throw NoSuchElementException.
		String alias = ks.aliases().nextElement();
		return (X509Certificate) ks.getCertificate(alias);
	}

	/**
	 * 获取PKCS12中的私钥
	 * 
	 * @param p12File
	 * @param password
	 * @return
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static PrivateKey getPrivateKeyInP12(File p12File, String password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		KeyStore ks = parseP12KeyStore(p12File, password);
		String alias = ks.aliases().nextElement();
		// The store password is reused as the key password for the entry.
		return (PrivateKey) ks.getKey(alias, password.toCharArray());
	}

	/**
	 * 获取KeyStore中的证书
	 * 
	 * @param keystore
	 * @return
	 */
	public static List<Certificate> getCertificates(KeyStore keystore) {
		List<Certificate> list = new ArrayList<Certificate>();
		try {
			Enumeration<String> enu = keystore.aliases();
			String alias;
			X509Certificate cert;
			while (enu.hasMoreElements()) {
				alias = enu.nextElement();
				// Entries without a certificate are skipped. The catch prints the checked
				// KeyStoreException and rethrows it as an unchecked one.
				cert = (X509Certificate) keystore.getCertificate(alias);
				if (cert != null)
					list.add(cert);
			}
			return list;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获得证书链
	 * 
	 * @param keystore
	 * @param certificate
	 * @return
	 */
	public static Certificate[] getCertificateChain(KeyStore keystore, Certificate certificate) {
		try {
			Enumeration<String> enu = keystore.aliases();
			String alias;
			X509Certificate cert;
			// Scans aliases in enumeration order and returns the chain of the first alias whose
			// certificate equals the argument, or null when none matches. The equals call needs
			// every alias scanned to hold a certificate.
			while (enu.hasMoreElements()) {
				alias = enu.nextElement();
				cert = (X509Certificate) keystore.getCertificate(alias);
				if (cert.equals(certificate)) {
					return keystore.getCertificateChain(alias);
				}
			}
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static KeyStore getDefaultTrustKeyStore() {
		KeyStore keystore = null;
		InputStream ksStream = null;
		// The store is read from the classpath root with a fixed password.
		String defaultTrustKeystore = "/trust_keystore.jks";
		String defaultKeystorePassword = "changeit";
		ksStream = KeyStoreUtil.class.getResourceAsStream(defaultTrustKeystore);
		try {
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		// When the resource is absent, the instance is returned without load having been called.
		// Only a resource that is present but unreadable, for example one with a different
		// password, raises the RuntimeException.
		if (ksStream != null) {
			try {
				keystore.load(ksStream, defaultKeystorePassword.toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Load trust keystore fail ! Please check the keystore file and the password.", e);
			} finally {
				IOUtil.close(ksStream);
			}
		}
		return keystore;
	}

	/**
	 * 修改KeyStore中各条目的别名，依次改为 ALIAS-TEMP-序号。
	 * 
	 * @param keyStore
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void changeAlias(KeyStore keyStore) {
		try {
			// keyStoreSpi is looked up on the runtime class of keyStore. entries is then read from
			// the superclass of the SPI's runtime class, so this works only when that parent
			// declares a collection field named entries whose elements have setAlias. Any failure
			// is printed and swallowed, which can leave the store unchanged or only partly
			// renamed.
			Object keystorespi = getField(keyStore.getClass(), keyStore, "keyStoreSpi");
			Collection entries = (Collection) getField(keystorespi.getClass().getSuperclass(), keystorespi, "entries");
			int index = 0;
			for (Iterator iter = entries.iterator(); iter.hasNext();) {
				Object entry = iter.next();
				// Example: a store with three entries ends with aliases ALIAS-TEMP-0, ALIAS-TEMP-1
				// and ALIAS-TEMP-2, in the collection's iteration order.
				executeMethod(entry, "setAlias", "ALIAS-TEMP-" + index);
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Object getField(Class cls, Object instance, String field) throws Exception {
		// Only fields declared directly on cls are searched, not inherited ones, which is why
		// changeAlias passes the exact declaring class. setAccessible lets private fields be read.
		Field[] flds = cls.getDeclaredFields();
		Field fld;
		for (int i = 0; i < flds.length; i++) {
			fld = flds[i];
			if (fld.getName().equals(field)) {
				fld.setAccessible(true);
				return fld.get(instance);
			}
		}
		throw new Exception("Field not found");
	}

	private static Object executeMethod(Object instance, String method, String replaceAlias) throws Exception {
		// Takes the first declared method with a matching name, whatever its parameters. An empty
		// replaceAlias invokes it with no arguments; any other value is passed as the single
		// argument.
		Method[] methods = instance.getClass().getDeclaredMethods();
		Method met;
		for (int i = 0; i < methods.length; i++) {
			met = methods[i];
			if (met.getName().equals(method)) {
				met.setAccessible(true);
				if ("".equals(replaceAlias)) {
					return met.invoke(instance);
				} else {
					return met.invoke(instance, replaceAlias);
				}
			}
		}
		throw new Exception("Method not found");
	}

	public static void main(String[] args) {
		// Prints the trust certificate store of the default verify parameters.
		SecurityVerifyParameters p = SecurityVerifyParameters.getDefault();
		System.out.println(p.getTrustCertStore());
	}
}
