/*
 * Tests the key store loaders and helpers: PKCS#11 token loaders backed by a SoftHSM token, single
 * and paired PKCS#12 loaders, RichCert pairing of signing and encryption certificates,
 * KeyStoreUtil on JKS and PKCS#12 files, and PKCS#12 password changes. Setup prepares the token
 * once for the class. pkcs11TokenLoaders writes the merchant key through the EToken loader and
 * then reads it through the IKey loader, so both loaders must reach the same token. Tests that
 * change files work on copies under target/keystores.
 */
package com.rennetix.common2.security.keystore;

import static com.rennetix.common2.TestPki.cert;
import static com.rennetix.common2.TestPki.key;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rennetix.common2.TestPki;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.security.SecurityUsage;
import com.rennetix.common2.security.SignUtil;
import com.rennetix.common2.security.cert.CAManager;
import com.rennetix.common2.security.cert.RichCert;
import com.rennetix.common2.security.cert.RichCertKeyStoreLoader;

public class KeyStoreTest {

	/**
	 * User PIN given to the token at init; the security officer PIN is separate.
	 */
	private static final String PIN = "123456";

	/** A SoftHSM token behind the names that the EToken and IKey loaders look for under windir. */
	@BeforeClass
	public static void softHsmToken() throws Exception {
		// The windir environment variable must be set, or new File(null) throws
		// NullPointerException.
		File dir = new File(System.getenv("windir"));
		File tokens = new File(dir, "tokens");
		if (tokens.exists()) {
			// Tokens from earlier runs are removed so that init-token starts on an empty token
			// directory.
			for (File f : tokens.listFiles()) {
				Runtime.getRuntime().exec(new String[] { "rm", "-rf", f.getPath() }).waitFor();
			}
		}
		tokens.mkdirs();
		// Overwrites the SoftHSM configuration file named by SOFTHSM2_CONF so that tokens are kept
		// under windir/tokens.
		Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")), ("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes());
		for (String dll : new String[] { "eTpkcs11.dll", "dkck201.dll" }) {
			File link = new File(dir.getPath() + "\\system32\\" + dll);
			// The link is deleted first because createSymbolicLink fails when the path already
			// exists.
			link.delete();
			Files.createSymbolicLink(link.toPath(), Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
		}
		// A non-zero exit code from softhsm2-util fails the whole class before any test runs.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin", "1234", "--pin", PIN).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * Signs fixed bytes with the key and verifies them with the certificate's public key, which
	 * passes only when the two belong together.
	 */
	private static void assertSigns(PrivateKey key, Certificate cert) throws Exception {
		byte[] data = "to sign".getBytes();
		assertTrue(SignUtil.verify(data, cert.getPublicKey(), SignUtil.sign(data, key)));
	}

	@Test
	public void managerListsSupportedTypesAndLoaders() {
		// The list order is checked too: P12, IKey, EToken.
		assertEquals(Arrays.asList(KeyStoreType.P12, KeyStoreType.IKey, KeyStoreType.EToken), KeyStoreManager.getSupportedKeyStoreTypes());
		for (KeyStoreType type : KeyStoreType.values()) {
			// Every KeyStoreType value has a loader that reports that same type.
			assertEquals(type, KeyStoreManager.getKeyStoreLoader(type).getType());
		}
	}

	@Test
	public void pkcs11TokenLoaders() throws Exception {
		KeyStoreLoader etoken = KeyStoreManager.getKeyStoreLoader(KeyStoreType.EToken);
		assertTrue(etoken.isSupported());
		KeyStore token = etoken.load(PIN);
		// Stores the merchant key with a null password and a chain of merchant followed by hbca.
		token.setKeyEntry("merchant", key("merchant"), null, new Certificate[] { cert("merchant"), cert("hbca") });
		assertTrue(etoken.getCertificates().contains(cert("merchant")));
		assertSigns(etoken.getPrivateKey(cert("merchant"), SecurityUsage.Sign), cert("merchant"));
		// After logout the loader no longer holds a key store, and a wrong PIN throws the
		// project's SecurityException.
		etoken.logout();
		assertNull(etoken.getKeyStore());
		try {
			etoken.load("654321");
			fail("wrong PIN accepted");
		} catch (SecurityException e) {
		}

		KeyStoreLoader ikey = KeyStoreManager.getKeyStoreLoader(KeyStoreType.IKey);
		assertTrue(ikey.isSupported());
		// The IKey loader opens the same token and finds the key that was written through EToken.
		ikey.load(PIN);
		assertSigns(ikey.getPrivateKey(cert("merchant"), SecurityUsage.Sign), cert("merchant"));
		ikey.logout();
	}

	private static P12KeyStoreLoader p12(String name) {
		P12KeyStoreLoader loader = new P12KeyStoreLoader();
		loader.load(TestPki.DIR + name + ".p12", TestPki.PASSWORD);
		return loader;
	}

	@Test
	public void p12Loaders() throws Exception {
		P12KeyStoreLoader merchant = p12("merchant");
		assertEquals(Arrays.asList(cert("merchant")), merchant.getCertificates());
		assertSigns(merchant.getPrivateKey(cert("merchant"), SecurityUsage.Sign), cert("merchant"));
		assertEquals(cert("hbca"), merchant.getCertificateChain(cert("merchant"))[1]);
		// Loading without a password returns null.
		assertNull(new P12KeyStoreLoader().load(TestPki.DIR + "merchant.p12"));
		try {
			new P12KeyStoreLoader().load(TestPki.DIR + "merchant.p12", "wrong");
			fail("wrong password accepted");
		} catch (SecurityException e) {
		}
		merchant.logout();
		assertNull(merchant.getKeyStore());

		// the pair sorts its loaders by the first one's key usage
		P12PairKeyStoreLoader pair = new P12PairKeyStoreLoader(p12("hbsign"), p12("hbenc"));
		// getCertificates lists hbenc first, even though the signing loader was given first.
		assertEquals(Arrays.asList(cert("hbenc"), cert("hbsign")), pair.getCertificates());
		assertSigns(pair.getPrivateKey(cert("hbsign"), SecurityUsage.Sign), cert("hbsign"));
		// assertSigns only checks that a key matches its certificate, so the Crypto key is tested
		// by signing as well.
		assertSigns(pair.getPrivateKey(cert("hbenc"), SecurityUsage.Crypto), cert("hbenc"));
	}

	@Test
	public void richCertsPairSignAndEncryptCertificates() throws Exception {
		// The loaders are passed encryption first here, yet the result is a single RichCert
		// holding both certificates.
		List<RichCert> rich = new RichCertKeyStoreLoader(new P12PairKeyStoreLoader(p12("hbenc"), p12("hbsign"))).getRichCerts();
		assertEquals(1, rich.size());
		RichCert rc = rich.get(0);
		assertEquals(cert("hbenc"), rc.getCertificate(SecurityUsage.Crypto));
		assertEquals(cert("hbsign"), rc.getCertificate(SecurityUsage.Sign));
		// assertSame shows that the RichCert holds the very CA instance that CAManager returns.
		assertSame(CAManager.getCA(TestPki.HBCA), rc.getCA());
		assertNotNull(rc.getCA());
		assertSigns(rc.getPrivateKey(SecurityUsage.Sign), cert("hbsign"));
		assertSigns(rc.getPrivateKey(SecurityUsage.Crypto), cert("hbenc"));

		// a renewed pair of the same subject: each pair is matched by its dates
		Security.addProvider(new BouncyCastleProvider());
		KeyPair kp = TestPki.keyPair();
		String dn = "EMAILADDRESS=pair@example.com, CN=Pair, O=Shop, C=CN";
		// Both dates are shifted by 86,400,000 ms, one day, so sign2 and enc2 form a second pair
		// with their own validity.
		Date from = new Date(cert("hbsign").getNotBefore().getTime() + 86400000L);
		Date to = new Date(cert("hbsign").getNotAfter().getTime() + 86400000L);
		X509Certificate sign2 = TestPki.issue(kp, dn, TestPki.HBCA, kp, from, to, KeyUsage.digitalSignature, null, false);
		X509Certificate enc2 = TestPki.issue(kp, dn, TestPki.HBCA, kp, from, to, KeyUsage.dataEncipherment, null, false);
		// The anonymous subclass overrides only getCertificates, feeding getKeyPairs four
		// certificates: two originals and two renewals.
		final List<Certificate> four = Arrays.<Certificate> asList(cert("hbsign"), sign2, cert("hbenc"), enc2);
		List<Entry<Certificate, Certificate>> pairs = RichCertKeyStoreLoader.getKeyPairs(new P12PairKeyStoreLoader(p12("hbenc"), p12("hbsign")) {
			public List<Certificate> getCertificates() {
				return four;
			}
		});
		assertEquals(2, pairs.size());
		for (Entry<Certificate, Certificate> pair : pairs) {
			// Index 3 of getKeyUsage is dataEncipherment, so each pair's key is the encryption
			// certificate, and its value shares that certificate's notBefore.
			assertTrue(((X509Certificate) pair.getKey()).getKeyUsage()[3]);
			assertEquals(((X509Certificate) pair.getKey()).getNotBefore(), ((X509Certificate) pair.getValue()).getNotBefore());
		}

		// a dual-use certificate pairs with itself
		RichCert self = new RichCertKeyStoreLoader(p12("merchant")).getRichCerts().get(0);
		assertEquals(self.getCertificate(SecurityUsage.Crypto), self.getCertificate(SecurityUsage.Sign));
	}

	@Test
	public void keyStoreUtil() throws Exception {
		File store = new File("target/keystores/trust.jks");
		store.getParentFile().mkdirs();
		// Works on a copy so that setCertificateEntry changes the copy and not the test resource.
		Files.copy(Paths.get("src/test/resources/trust_keystore.jks"), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
		KeyStoreUtil.setCertificateEntry("merchant", cert("merchant"), store, "changeit");
		Map<String, X509Certificate> entries = KeyStoreUtil.getCertEntryMap(store, "changeit", "JKS");
		assertEquals(5, entries.size());
		assertEquals(cert("merchant"), entries.get("merchant"));
		KeyStore ks = KeyStoreUtil.parseDefaultTypeKeyStore(store, "changeit");
		assertEquals(cert("merchant").getPublicKey(), KeyStoreUtil.getPublicKey(ks, "merchant"));
		try {
			// A wrong JKS password surfaces as IOException.
			KeyStoreUtil.parseKeyStore(store, "wrong", "JKS");
			fail("wrong password accepted");
		} catch (java.io.IOException e) {
		}

		KeyStore p12 = KeyStoreUtil.parseP12KeyStore(TestPki.file("merchant.p12"), TestPki.PASSWORD);
		assertEquals(Arrays.asList("merchant"), KeyStoreUtil.listAliases(p12));
		assertEquals(key("merchant"), KeyStoreUtil.getPrivateKey(p12, "merchant", TestPki.PASSWORD));
		// Looking the key up by alias and by certificate must give the same key.
		assertEquals(key("merchant"), KeyStoreUtil.getPrivateKey(p12, cert("merchant"), TestPki.PASSWORD));
		assertEquals(4, KeyStoreUtil.getCertificates(KeyStoreUtil.getDefaultTrustKeyStore()).size());
	}

	@Test
	public void pkcs12PasswordChanges() throws Exception {
		File p12 = new File("target/keystores/merchant.p12");
		p12.getParentFile().mkdirs();
		// i = 0 tries changeP12Password and i = 1 tries modifyP12Password, each on a fresh copy;
		// after either, only the new password may open the file.
		for (int i = 0; i < 2; i++) {
			Files.copy(TestPki.file("merchant.p12").toPath(), p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (i == 0) {
				PKCS12Util.changeP12Password(p12, TestPki.PASSWORD, "second");
			} else {
				PKCS12Util.modifyP12Password(p12, TestPki.PASSWORD, "second");
			}
			assertEquals(key("merchant"), KeyStoreUtil.getPrivateKeyInP12(p12, "second"));
			try {
				KeyStoreUtil.getCertificateInP12(p12, TestPki.PASSWORD);
				fail("old password still opens the file");
			} catch (Exception e) {
			}
		}
	}
}
