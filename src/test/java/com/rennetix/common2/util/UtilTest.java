package com.rennetix.common2.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import com.rennetix.common2.TestPki;
import com.rennetix.common2.security.cert.CertUtil;

public class UtilTest {

	private static String jdkHex(String algorithm, byte[] data) throws Exception {
		return String.format("%0" + (MessageDigest.getInstance(algorithm).getDigestLength() * 2) + "x",
				new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
	}

	@Test
	public void messageDigests() throws Exception {
		byte[] data = "abc".getBytes();
		assertEquals(jdkHex("SHA-1", data), MessageDigestUtil.sha1("abc"));
		assertEquals(jdkHex("SHA-1", new byte[0]), MessageDigestUtil.sha1(""));
		assertEquals(jdkHex("SHA-256", data), MessageDigestUtil.sha256("abc"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), MessageDigestUtil.sha256(data));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), MessageDigestUtil.md5(data));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), MessageDigestUtil.md5(new ByteArrayInputStream(data)));
	}

	@Test
	public void certEmailsFromSubjectAndAlternativeNames() throws Exception {
		assertEquals(Arrays.asList("pair@example.com"), CertUtil.getCertEmails(TestPki.cert("hbsign")));
		// the subject's address first, then the alternative name's; the SAN's type tag is no e-mail
		assertEquals(Arrays.asList("chan@example.hk", "chan@example.hk"), CertUtil.getCertEmails(TestPki.cert("hkuser")));
		assertEquals(Arrays.asList("lisi@example.cn"), CertUtil.getCertEmails(TestPki.cert("szenc")));
	}
}
