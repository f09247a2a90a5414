/*
 * Builds and reads the tests' key material. The file, cert, key and crl helpers map a short name
 * to a file under DIR. main generates a self-signed certificate for each of five CAs, then issues
 * user certificates with chosen key usages, validity windows and alternative names, writing each
 * as a .cer and as a P12 that holds the key and its chain. It then writes one signed CRL per CA
 * and a JKS trust store. issue reads the static fields dns and trustedId, so main sets them just
 * before the user calls that need them and resets them afterwards.
 */
package com.rennetix.common2;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.security.keystore.KeyStoreUtil;

/**
 * The tests' PKI: four CAs with the DNs of the four CA classes, one CA outside the trust store,
 * user certificates and CRLs. The files in src/test/resources/pki and the tests' trust_keystore.jks
 * were made once with: java -cp target/test-classes:target/classes:CLASSPATH
 * com.rennetix.common2.TestPki src/test/resources
 * Every P12 file has the password "123456".
 */
public final class TestPki {

	public static final String DIR = "src/test/resources/pki/";
	public static final String PASSWORD = "123456";
	public static final String HKPOST = "CN=Hongkong Post e-Cert CA 1, O=Hongkong Post, C=HK";
	public static final String HBCA = "CN=HBCA, O=HuiBei Digital Certificate Authority Center CO.LTD, L=WUHAN, ST=HUBEI, C=CN";
	public static final String SZCA = "CN=SZCA, OU=szca, O=ShenZhen Certificate Authority, L=Shenzhen, ST=Guangdong, C=CN";
	public static final String GDCA = "CN=GDCA Guangdong Certificate Authority, OU=Guangdong Certificate Authority, O=GDCA Certificate Authority, L=Guangzhou, ST=Guangdong, C=CN";
	public static final String OTHER = "CN=Other CA, O=Elsewhere, C=US";

	/**
	 * KeyUsage bit masks that user certificates combine with |; a usage of 0 means no KeyUsage
	 * extension at all.
	 */
	private static final int SIGN = KeyUsage.digitalSignature;
	private static final int CRYPT = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
	/**
	 * FROM lies a day back, so the certificates are already valid once written; TO lies 36500
	 * days, about a hundred years, ahead.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final Date FROM = new Date(System.currentTimeMillis() - DAY);
	private static final Date TO = new Date(System.currentTimeMillis() + 36500 * DAY);

	/**
	 * Shared by every issue call, so certificates get distinct serial numbers 1, 2, 3 and on, in
	 * issue order; the CRL names the revoked one by its number.
	 */
	private static long serial = 1;
	/**
	 * CA key pairs and certificates by short name; LinkedHashMap keeps insertion order, so the CRL
	 * loop follows the order of the cas array.
	 */
	private static final Map<String, KeyPair> caKeys = new LinkedHashMap<String, KeyPair>();
	private static final Map<String, X509Certificate> caCerts = new LinkedHashMap<String, X509Certificate>();

	private TestPki() {
	}

	public static File file(String name) {
		return new File(DIR + name);
	}

	public static X509Certificate cert(String name) throws Exception {
		return CertUtil.decode(file(name + ".cer"));
	}

	public static PrivateKey key(String name) throws Exception {
		return KeyStoreUtil.getPrivateKeyInP12(file(name + ".p12"), PASSWORD);
	}

	public static X509CRL crl(String name) throws Exception {
		return CertUtil.decodeCRL(file(name + ".crl"));
	}

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		File pki = new File(args[0], "pki");
		pki.mkdirs();
		// Each CA is self-signed: its DN is both subject and issuer, its own key pair signs, and
		// basic constraints mark it as a CA with cert and CRL signing usage.
		String[][] cas = { { "hkpost", HKPOST }, { "hbca", HBCA }, { "szca", SZCA }, { "gdca", GDCA }, { "other", OTHER } };
		for (String[] ca : cas) {
			KeyPair kp = keyPair();
			caKeys.put(ca[0], kp);
			X509Certificate c = issue(kp, ca[1], ca[1], kp, FROM, TO, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, true);
			caCerts.put(ca[0], c);
			write(new File(pki, ca[0] + ".cer"), c.getEncoded());
		}
		// merchant gets an email alternative name; dns is still null at this point.
		user(pki, "merchant", "hbca", "CN=Merchant, O=Shop, C=CN", SIGN | CRYPT, "merchant@example.com", FROM, TO);
		// dns holds only until the next reset, so gateway and localhost get DNS alternative names
		// and the certificates after them do not.
		dns = "gateway.example.com";
		user(pki, "gateway", "hbca", "CN=Gateway, O=Bank, C=CN", SIGN | CRYPT, null, FROM, TO);
		dns = "localhost";
		user(pki, "localhost", "hbca", "CN=localhost, O=Bank, C=CN", SIGN | CRYPT, null, FROM, TO);
		dns = null;
		X509Certificate revoked = user(pki, "revoked", "hbca", "CN=Revoked, O=Shop, C=CN", SIGN | CRYPT, null, FROM, TO);
		// expired ended 400 days before FROM, and future only starts 400 days before TO, so both
		// lie outside the present time.
		user(pki, "expired", "hbca", "CN=Expired, O=Shop, C=CN", SIGN | CRYPT, null, new Date(FROM.getTime() - 800 * DAY), new Date(FROM.getTime() - 400 * DAY));
		user(pki, "future", "hbca", "CN=Future, O=Shop, C=CN", SIGN | CRYPT, null, new Date(TO.getTime() - 400 * DAY), TO);
		// untrusted is issued by other, whose certificate is left out of the trust store.
		user(pki, "untrusted", "other", "CN=Untrusted, O=Shop, C=CN", SIGN | CRYPT, null, FROM, TO);
		// hbsign and hbenc share one subject DN and differ only in key usage, one signing-only and
		// one encryption-only.
		user(pki, "hbsign", "hbca", "EMAILADDRESS=pair@example.com, CN=Pair, O=Shop, C=CN", SIGN, null, FROM, TO);
		user(pki, "hbenc", "hbca", "EMAILADDRESS=pair@example.com, CN=Pair, O=Shop, C=CN", CRYPT, null, FROM, TO);
		user(pki, "hkuser", "hkpost", "CN=Chan Tai Man, OU=Main Branch, OU=Chan Trading Ltd, OU=123456789012345678, OU=0000000001, O=Hongkong Post e-Cert (Organisational), C=HK, EMAILADDRESS=chan@example.hk", SIGN | CRYPT, "chan@example.hk", FROM, TO);
		user(pki, "hkuser3", "hkpost", "CN=Chan Siu Ming, OU=Chan Trading Ltd, OU=123456789012345678, OU=0000000002, O=Hongkong Post e-Cert (Organisational), C=HK", SIGN | CRYPT, null, FROM, TO);
		user(pki, "hkuser1", "hkpost", "CN=Lee Mei, OU=0000000003, O=Hongkong Post e-Cert (Personal), C=HK", SIGN | CRYPT, null, FROM, TO);
		// The szca users cover no KeyUsage extension, nonRepudiation only and encryption only.
		user(pki, "sznone", "szca", "CN=Zhao Liu, O=Shenzhen Shop, C=CN", 0, null, FROM, TO);
		user(pki, "szother", "szca", "CN=Sun Qi, O=Shenzhen Shop, C=CN", KeyUsage.nonRepudiation, null, FROM, TO);
		user(pki, "szenc", "szca", "CN=Li Si, O=Shenzhen Shop, C=CN", CRYPT, "lisi@example.cn", FROM, TO);
		// GDCA's network trusted id, read by GDCACert.getNetworkTrustedId
		trustedId = "GD-ID-0001";
		user(pki, "gduser", "gdca", "CN=Wang Wu, O=Guangzhou Shop, C=CN", SIGN | CRYPT, "wangwu@example.cn", FROM, TO);
		trustedId = null;
		// Every CA gets a CRL valid from FROM to TO, signed with its own key; only the hbca CRL
		// lists an entry, the revoked certificate's serial number.
		for (String ca : caKeys.keySet()) {
			X509V2CRLGenerator gen = new X509V2CRLGenerator();
			gen.setIssuerDN(caCerts.get(ca).getSubjectX500Principal());
			gen.setThisUpdate(FROM);
			gen.setNextUpdate(TO);
			gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
			if (ca.equals("hbca")) {
				gen.addCRLEntry(revoked.getSerialNumber(), FROM, 1);
			}
			write(new File(pki, ca + ".crl"), gen.generate(caKeys.get(ca).getPrivate(), "BC").getEncoded());
		}
		// the tests' trust store: the four CAs, not "other"
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		for (String ca : new String[] { "hkpost", "hbca", "szca", "gdca" }) {
			trust.setCertificateEntry(ca, caCerts.get(ca));
		}
		FileOutputStream fos = new FileOutputStream(new File(args[0], "trust_keystore.jks"));
		trust.store(fos, "changeit".toCharArray());
		fos.close();
	}

	private static X509Certificate user(File pki, String name, String ca, String dn, int usage, String email, Date from, Date to) throws Exception {
		KeyPair kp = keyPair();
		// The issuer name is taken from the CA certificate's subject, and the CA key pair signs.
		X509Certificate c = issue(kp, dn, caCerts.get(ca).getSubjectX500Principal().getName(), caKeys.get(ca), from, to, usage, email, false);
		write(new File(pki, name + ".cer"), c.getEncoded());
		// BouncyCastle writes PKCS#12 with the legacy algorithms that it reads back
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, null);
		// The key entry carries the chain user certificate, then CA certificate.
		p12.setKeyEntry(name, kp.getPrivate(), null, new Certificate[] { c, caCerts.get(ca) });
		FileOutputStream fos = new FileOutputStream(new File(pki, name + ".p12"));
		p12.store(fos, PASSWORD.toCharArray());
		fos.close();
		return c;
	}

	private static String trustedId = null;
	private static String dns = null;

	/**
	 * Adds critical basic constraints every time, critical key usage when usage is not 0, a
	 * non-critical subject alternative name for dns or email when set, and the trustedId bytes as
	 * a non-critical extension when set.
	 */
	public static X509Certificate issue(KeyPair subject, String dn, String issuerDn, KeyPair issuer, Date from, Date to, int usage, String email, boolean ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// serial++ uses the current value, then advances it for the next certificate.
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setIssuerDN(new X500Principal(issuerDn));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(from);
		gen.setNotAfter(to);
		gen.setPublicKey(subject.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		if (usage != 0) {
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		}
		if (dns != null) {
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dns)));
		}
		if (email != null) {
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		}
		if (trustedId != null) {
			gen.addExtension("1.2.86.21.1.3", false, trustedId.getBytes("utf-8"));
		}
		return gen.generate(issuer.getPrivate(), "BC");
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// Every key pair, CA or user, is 1024-bit RSA.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	private static void write(File f, byte[] bytes) throws Exception {
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(bytes);
		fos.close();
	}
}
