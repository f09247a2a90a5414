/*
 * Exercises the signing and encryption layers against the key, certificate and CRL files of the
 * test PKI: the configured CryptoToolKit calls, the explicit-key and stream overloads, CMSUtil on
 * bytes and streams, the lazy streams, SignUtil, HkidUtil and CertificateValidator. Failures are
 * checked through code, which runs a block and returns the error code of the SecurityException it
 * throws, and fails the test when nothing is thrown. Several tests call initMerchant first, so
 * that the one-argument toolkit calls have the merchant's key and the gateway certificate to work
 * with.
 */
package com.rennetix.common2;

import static com.rennetix.common2.TestPki.cert;
import static com.rennetix.common2.TestPki.key;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.rennetix.common2.security.CertificateValidator;
import com.rennetix.common2.security.DecryptResult;
import com.rennetix.common2.security.EncryptAlgorithm;
import com.rennetix.common2.security.LazyDecryptInputStream;
import com.rennetix.common2.security.LazyEncryptInputStream;
import com.rennetix.common2.security.SecurityErrorCode;
import com.rennetix.common2.security.SecurityException;
import com.rennetix.common2.security.SecurityVerifyParameters;
import com.rennetix.common2.security.SignAlgorithm;
import com.rennetix.common2.security.SignUtil;
import com.rennetix.common2.security.cms.CMSUtil;
import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.rennetix.common2.util.BASE64Codec;
import com.rennetix.common2.util.HkidUtil;
import com.rennetix.common2.util.IOUtil;

public class CryptoTest {

	/**
	 * getBytes without a charset uses the platform default, so these bytes can differ between
	 * platforms; the tests only compare them with themselves after a round trip.
	 */
	private static final byte[] TEXT = "付款 100.00 HKD to shop".getBytes();

	/**
	 * Names the merchant's key store, the gateway's certificate and the hbca CRL;
	 * initWithoutOrWithCorruptCrlFile shows that a CRL file that does not parse makes init throw.
	 */
	static void initMerchant() {
		Properties p = new Properties();
		p.setProperty("cert.privatekey.merchant", TestPki.DIR + "merchant.p12");
		p.setProperty("cert.privatekey.merchant.password", TestPki.PASSWORD);
		p.setProperty("cert.publickey.gateway", TestPki.DIR + "gateway.cer");
		p.setProperty("cert.crl.file", TestPki.DIR + "hbca.crl");
		CryptoToolKit.init(p);
	}

	/**
	 * The stream overloads of CMSUtil take a Provider object rather than a name;
	 * Security.getProvider returns null when no provider is registered as BC.
	 */
	private static Provider bc() {
		return Security.getProvider("BC");
	}

	/**
	 * Only SecurityException is caught, so any other exception propagates and fails the test. fail
	 * throws, so the return after it is never reached.
	 */
	private static int code(Runnable r) {
		try {
			r.run();
		} catch (SecurityException e) {
			return e.getErrorCode();
		}
		fail("no SecurityException");
		return 0;
	}

	@Test
	public void merchantAndGatewayRoundTrip() throws Exception {
		initMerchant();
		String request = CryptoToolKit.signAndEncrypt("order 42");
		// The request is Base64 text, so it is decoded to CMS bytes before the gateway opens it
		// with its own key and certificate.
		DecryptResult opened = CryptoToolKit.decryptAndVerify(BASE64Codec.decode(request.getBytes()), key("gateway"), cert("gateway"), "BC");
		assertEquals("order 42", new String(opened.getBytes(), "utf-8"));
		assertEquals(cert("merchant"), opened.getCertificates().get(0));

		// The answer is encrypted to the merchant's certificate; the one-argument decryptAndVerify
		// takes Base64 text, so the bytes are encoded first.
		byte[] answer = CryptoToolKit.signAndEncrypt("paid".getBytes("utf-8"), key("gateway"), cert("gateway"), "BC", Collections.singletonList(cert("merchant")));
		assertEquals("paid", CryptoToolKit.decryptAndVerify(new String(BASE64Codec.encode(answer))));
	}

	@Test
	public void initWithoutOrWithCorruptCrlFile() throws Exception {
		final Properties p = new Properties();
		p.setProperty("cert.privatekey.merchant", TestPki.DIR + "merchant.p12");
		p.setProperty("cert.privatekey.merchant.password", TestPki.PASSWORD);
		p.setProperty("cert.publickey.gateway", TestPki.DIR + "gateway.cer");
		// init must pass when no cert.crl.file is given at all.
		CryptoToolKit.init(p);
		// A certificate file named as the CRL file must be refused with INVALID_CRL_FILE.
		p.setProperty("cert.crl.file", TestPki.DIR + "gateway.cer");
		assertEquals(SecurityErrorCode.INVALID_CRL_FILE, code(new Runnable() {
			public void run() {
				CryptoToolKit.init(p);
			}
		}));
	}

	@Test
	public void answerSignedByAnotherKeyIsRefused() throws Exception {
		initMerchant();
		// Signed with the hbsign key rather than by the gateway that init configured, so the
		// merchant can decrypt it but the signer is refused as CERT_UNTRUSTWORTHY.
		final byte[] answer = CryptoToolKit.signAndEncrypt("paid".getBytes(), key("hbsign"), cert("hbsign"), "BC", Collections.singletonList(cert("merchant")));
		assertEquals(SecurityErrorCode.CERT_UNTRUSTWORTHY, code(new Runnable() {
			public void run() {
				CryptoToolKit.decryptAndVerify(new String(BASE64Codec.encode(answer)));
			}
		}));
	}

	@Test
	public void streamsRoundTrip() throws Exception {
		// The stream overload returns CMS data as an InputStream that the gateway overload reads
		// directly; the result reports isStream, and the plain text is read from getInputStream.
		InputStream cipher = CryptoToolKit.signAndEncrypt(new ByteArrayInputStream(TEXT), key("merchant"), cert("merchant"), "BC", Arrays.asList(cert("gateway")));
		DecryptResult r = CryptoToolKit.decryptAndVerify(cipher, key("gateway"), cert("gateway"), "BC");
		assertTrue(r.isStream());
		assertArrayEquals(TEXT, IOUtil.read(r.getInputStream()));
		assertEquals(cert("merchant"), r.getCertificates().get(0));
	}

	@Test
	public void cmsUtilBytesAndStreams() throws Exception {
		List<X509Certificate> gateway = Arrays.asList(cert("gateway"));
		// encrypt, which takes no signer, pairs with decrypt; signAndEncrypt output pairs with
		// decryptAndVerify.
		assertArrayEquals(TEXT, CMSUtil.decrypt(CMSUtil.encrypt(TEXT, gateway), key("gateway"), cert("gateway"), "BC"));
		DecryptResult r = CMSUtil.decryptAndVerify(CMSUtil.signAndEncrypt(TEXT, key("merchant"), cert("merchant"), "BC", gateway), key("gateway"), cert("gateway"), "BC");
		assertArrayEquals(TEXT, r.getBytes());

		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// The stream form signs with the merchant key and encrypts to the gateway into cipher; its
		// decrypt writes the plain text to plain and returns the signer certificates.
		CMSUtil.encrypt(new ByteArrayInputStream(TEXT), cipher, key("merchant"), cert("merchant"), bc(), gateway);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		List<X509Certificate> signers = CMSUtil.decrypt(new ByteArrayInputStream(cipher.toByteArray()), plain, key("gateway"), cert("gateway"), bc());
		assertArrayEquals(TEXT, plain.toByteArray());
		assertEquals(cert("merchant"), signers.get(0));
	}

	@Test
	public void cmsErrorCodes() throws Exception {
		final byte[] forGateway = CMSUtil.encrypt(TEXT, Arrays.asList(cert("gateway")));
		final PrivateKey merchantKey = key("merchant");
		final X509Certificate merchant = cert("merchant");
		// Data enveloped for the gateway but opened with the merchant's key gives
		// CMS_DECRYPT_KEY_ERROR; bytes that are not CMS at all give CMS_CONTENT_ENCRYPT_INVALID.
		assertEquals(SecurityErrorCode.CMS_DECRYPT_KEY_ERROR, code(new Runnable() {
			public void run() {
				CMSUtil.decrypt(forGateway, merchantKey, merchant, "BC");
			}
		}));
		assertEquals(SecurityErrorCode.CMS_CONTENT_ENCRYPT_INVALID, code(new Runnable() {
			public void run() {
				CMSUtil.decrypt("garbage".getBytes(), merchantKey, merchant, "BC");
			}
		}));
		// enveloped, but not signed inside
		final byte[] plainEnveloped = CMSUtil.encrypt(TEXT, Arrays.asList(merchant));
		assertEquals(SecurityErrorCode.CMS_CONTENT_SIGN_INVALID, code(new Runnable() {
			public void run() {
				CMSUtil.decryptAndVerify(plainEnveloped, merchantKey, merchant, "BC");
			}
		}));
	}

	@Test
	public void lazySignOnlyEncryptOnlyVerifyOnly() throws Exception {
		// With signer keys and certificates but no recipients, the lazy stream only signs. The
		// test reads the verifying stream to its end before it asks getSignerCerts.
		InputStream signed = new LazyEncryptInputStream(new ByteArrayInputStream(TEXT), Arrays.asList(key("merchant")), Arrays.asList(cert("merchant")), "BC", 1024, SignAlgorithm.SHA256);
		LazyDecryptInputStream verified = new LazyDecryptInputStream(new ByteArrayInputStream(IOUtil.read(signed)), 1024);
		assertArrayEquals(TEXT, IOUtil.read(verified));
		assertEquals(cert("merchant"), verified.getSignerCerts().get(0));

		for (EncryptAlgorithm a : new EncryptAlgorithm[] { EncryptAlgorithm.DES_EDE3_CBC, EncryptAlgorithm.AES128_CBC }) {
			// With recipients and no signer, the stream only encrypts, here once with each of two
			// content algorithms, and plain CMSUtil.decrypt must open both.
			InputStream encrypted = new LazyEncryptInputStream(new ByteArrayInputStream(TEXT), Arrays.asList(cert("gateway")), 1024, a);
			assertArrayEquals(TEXT, CMSUtil.decrypt(IOUtil.read(encrypted), key("gateway"), cert("gateway"), "BC"));
		}
	}

	@Test
	public void lazyStreamsThatCannotSignOrEncryptRefuse() throws Exception {
		final PrivateKey k = key("merchant");
		final X509Certificate c = cert("merchant");
		// An unknown provider name surfaces as a SecurityException whose code is -1, both from the
		// lazy stream's constructor and from the toolkit's stream overload.
		assertEquals(-1, code(new Runnable() {
			public void run() {
				new LazyEncryptInputStream(new ByteArrayInputStream(TEXT), Arrays.asList(k), Arrays.asList(c), "NoSuchProvider", 1024, SignAlgorithm.SHA1);
			}
		}));
		assertEquals(-1, code(new Runnable() {
			public void run() {
				CryptoToolKit.signAndEncrypt(new ByteArrayInputStream(TEXT), k, c, "NoSuchProvider", Arrays.asList(c));
			}
		}));
	}

	@Test
	public void signUtilAndHkid() throws Exception {
		// SignUtil.verify returns false, without throwing, for content that the signature does not
		// cover.
		byte[] sig = SignUtil.sign(TEXT, key("merchant"));
		assertTrue(SignUtil.verify(TEXT, cert("merchant").getPublicKey(), sig));
		assertFalse(SignUtil.verify("other".getBytes(), cert("merchant").getPublicKey(), sig));
		// The expected value is rebuilt by hand: a SHA1withRSA signature over the upper-cased id
		// in UTF-8, then the SHA-1 digest of that signature, in standard Base64. The lower-case
		// and upper-case forms of the id must encode alike.
		String id = HkidUtil.encodeHKID(key("merchant"), "a123456(7)");
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(key("merchant"));
		rsa.update("A123456(7)".getBytes("utf-8"));
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(rsa.sign())), id);
		assertEquals(id, HkidUtil.encodeHKID(key("merchant"), "A123456(7)"));
	}

	@Test
	public void certificateValidatorOutcomes() throws Exception {
		// Date, revocation and issuer checks are all on, with the hbca CRL and the default trust
		// store, and the merchant certificate must pass every one of them.
		final SecurityVerifyParameters p = new SecurityVerifyParameters();
		p.setDateCheckEnabled(true);
		p.setRevocationEnabled(true);
		p.addCrl(TestPki.crl("hbca"));
		p.setIssuerCheckEnabled(true);
		p.setTrustCertStore(KeyStoreUtil.getDefaultTrustKeyStore());
		assertNotNull(CertificateValidator.validateCert(cert("merchant"), p));
		// no CRL of its issuer: the revocation check cannot pass
		p.setIssuerCheckEnabled(false);
		final X509Certificate untrusted = cert("untrusted");
		// With the issuer check off, the untrusted certificate still fails with
		// CERT_UNTRUSTWORTHY.
		assertEquals(SecurityErrorCode.CERT_UNTRUSTWORTHY, code(new Runnable() {
			public void run() {
				CertificateValidator.validateCert(untrusted, p);
			}
		}));
		p.setIssuerCheckEnabled(true);
		// names and codes are parallel arrays: once the issuer check is back on, each certificate
		// must fail with the code at the same index.
		String[] names = { "expired", "future", "revoked", "untrusted" };
		int[] codes = { 3, 4, 1, 2 };
		for (int i = 0; i < names.length; i++) {
			final X509Certificate c = cert(names[i]);
			assertEquals(names[i], codes[i], code(new Runnable() {
				public void run() {
					CertificateValidator.validateCert(c, p);
				}
			}));
		}
	}
}
