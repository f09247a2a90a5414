/*
 * Exercises the certificate helpers on TestPki fixtures, which each test fetches by name through
 * cert and crl. It checks CertUtil's encoding round trips, semicolon-separated certificate lists,
 * domain names, equality and CRL revocation checks. It also checks CertExtraInfo's choice of
 * issuer-specific subclass and key usage, and CertificateFilter's Base64-encoded issuer list. The
 * tests share no state beyond the fixtures.
 */
package com.rennetix.common2.security.cert;

import static com.rennetix.common2.TestPki.cert;
import static com.rennetix.common2.TestPki.crl;
import static org.junit.Assert.*;

import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.rennetix.common2.TestPki;
import com.rennetix.common2.security.cert.CertExtraInfo.CertUsageType;
import com.rennetix.common2.security.keystore.KeyStoreUtil;
import com.rennetix.common2.util.BASE64Codec;

public class CertTest {

	@Test
	public void certUtilEncodesDecodesAndChecks() throws Exception {
		X509Certificate merchant = cert("merchant");
		// Both the string form from encode and the raw DER bytes from getEncoded must decode to an
		// equal certificate.
		assertEquals(merchant, CertUtil.decode(CertUtil.encode(merchant)));
		assertEquals(merchant, CertUtil.decode(merchant.getEncoded()));
		assertEquals(crl("hbca"), CertUtil.decodeCRL(TestPki.file("hbca.crl")));

		// The input is three ';'-separated parts, but only two certificates come back in their
		// original order, so a part that does not decode is dropped instead of failing the whole
		// list.
		List<X509Certificate> certs = CertUtil.decodeCertStrs(CertUtil.encode(merchant) + ";YmFk;" + CertUtil.encode(cert("gateway")));
		assertEquals(Arrays.asList(merchant, cert("gateway")), certs);
		// An empty string gives an empty list, not an exception.
		assertTrue(CertUtil.decodeCertStrs("").isEmpty());

		assertEquals("gateway.example.com", CertUtil.getDomainName(cert("gateway")));
		// A certificate without a domain name yields an empty string rather than null.
		assertEquals("", CertUtil.getDomainName(merchant));

		// The certificate read from the merchant PKCS#12 file with the shared fixture password
		// must compare equal to the merchant fixture.
		assertTrue(CertUtil.checkEquals(merchant, KeyStoreUtil.getCertificateInP12(TestPki.file("merchant.p12"), TestPki.PASSWORD)));
		assertFalse(CertUtil.checkEquals(merchant, cert("gateway")));
	}

	@Test
	public void checkCertRevocationRules() throws Exception {
		// A true result means revoked: the hbca CRL lists the revoked fixture and not the
		// merchant.
		assertTrue(CertUtil.checkCertRevocation(crl("hbca"), cert("revoked")));
		assertFalse(CertUtil.checkCertRevocation(crl("hbca"), cert("merchant")));
		// A CRL from another issuer must throw, but not a CRLException; the next block keeps that
		// type for a CRL that cannot be verified.
		try {
			CertUtil.checkCertRevocation(crl("szca"), cert("revoked"));
			fail("a CRL of another issuer was used");
		} catch (Exception e) {
			assertFalse(e instanceof CRLException);
		}
		try {
			// issuer matches, but no certificate of the trust store verifies the CRL
			CertUtil.checkCertRevocation(crl("other"), cert("untrusted"));
			fail("an unverifiable CRL was used");
		} catch (CRLException e) {
		}
	}

	@Test
	public void extraInfoPerIssuer() throws Exception {
		// getExtraInfo picks the subclass from the certificate's issuer, so this cast throws
		// ClassCastException if a different subclass is chosen.
		HKPostCert hk = (HKPostCert) CertExtraInfo.getExtraInfo(cert("hkuser"));
		assertEquals("Main Branch", hk.getOrganisationBranchName());
		assertEquals("Chan Trading Ltd", hk.getOrganisationName());
		assertEquals("1234567890123456", hk.getBRNumber());
		assertEquals("78", hk.getCRNumber());
		assertEquals("0000000001", hk.getSubscriberReferenceNumber());
		assertEquals(HKPostCert.HKPostCertType.Organisational, hk.getHKPostCertType());
		assertEquals("chan@example.hk", hk.getEmail());
		assertEquals("Chan Tai Man", hk.getSubscriberName());
		assertEquals("Hongkong Post", hk.getIssuerOrganisation());
		assertEquals(CertificateIssuerType.HKPOSTCA, hk.getIssuerType());

		HKPostCert hk3 = (HKPostCert) CertExtraInfo.getExtraInfo(cert("hkuser3"));
		// Fields absent from a certificate read as an empty string, as the branch name of hkuser3
		// and the BR number of hkuser1 show.
		assertEquals("", hk3.getOrganisationBranchName());
		assertEquals("Chan Trading Ltd", hk3.getRegistrationOrganisation());
		assertEquals("0000000002", hk3.getSubscriberReferenceNumber());
		HKPostCert hk1 = (HKPostCert) CertExtraInfo.getExtraInfo(cert("hkuser1"));
		assertEquals("0000000003", hk1.getSubscriberReferenceNumber());
		assertEquals("", hk1.getBRNumber());
		assertEquals(HKPostCert.HKPostCertType.Personal, hk1.getHKPostCertType());

		assertTrue(CertExtraInfo.getExtraInfo(cert("merchant")) instanceof HBCACert);
		assertTrue(CertExtraInfo.getExtraInfo(cert("szenc")) instanceof SZCACert);
		assertEquals("GD-ID-0001", ((GDCACert) CertExtraInfo.getExtraInfo(cert("gduser"))).getNetworkTrustedId());
		// A certificate whose issuer no subclass handles makes getExtraInfo throw a
		// RuntimeException.
		try {
			CertExtraInfo.getExtraInfo(cert("untrusted"));
			fail("unknown issuer accepted");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void keyUsageTypes() throws Exception {
		// Five fixtures, each mapped to a different CertUsageType.
		assertEquals(CertUsageType.Sign, CertExtraInfo.getExtraInfo(cert("hbsign")).getKeyUsageType());
		assertEquals(CertUsageType.Encrypt, CertExtraInfo.getExtraInfo(cert("hbenc")).getKeyUsageType());
		assertEquals(CertUsageType.SignAndEncrypt, CertExtraInfo.getExtraInfo(cert("merchant")).getKeyUsageType());
		assertEquals(CertUsageType.AllUsage, CertExtraInfo.getExtraInfo(cert("szother")).getKeyUsageType());
		assertEquals(CertUsageType.Unknow, CertExtraInfo.getExtraInfo(cert("sznone")).getKeyUsageType());
	}

	/**
	 * setParameter takes the Base64 form of the UTF-8 text, so this helper lets each test write
	 * the issuer list in plain text.
	 */
	private static CertificateFilter filter(String plain) throws Exception {
		CertificateFilter f = new CertificateFilter();
		f.setParameter(new String(BASE64Codec.encode(plain.getBytes("utf-8"))));
		return f;
	}

	@Test
	public void certificateFilter() throws Exception {
		// A filter whose parameter was never set rejects everything, while an empty list accepts
		// any certificate, including one from an untrusted issuer.
		assertFalse(new CertificateFilter().accept(cert("merchant")));
		assertTrue(filter("").accept(cert("untrusted")));
		// "||" separates issuer names: merchant (HBCA) and szenc (SZCA) pass, while hkuser, from
		// Hongkong Post, is rejected.
		CertificateFilter f = filter("SZCA||HBCA");
		assertTrue(f.accept(cert("merchant")));
		assertTrue(f.accept(cert("szenc")));
		assertFalse(f.accept(cert("hkuser")));
		// Matching is case-sensitive: lowercase "hbca" rejects the HBCA-issued merchant
		// certificate.
		assertFalse(filter("hbca").accept(cert("merchant")));
	}
}
