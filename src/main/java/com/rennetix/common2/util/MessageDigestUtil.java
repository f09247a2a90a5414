/*
 * Computes MD5, SHA-1 and SHA-256 digests with static digest objects made when the class loads,
 * plus a stream MD5 that uses its own instance. The string methods hash the platform-default
 * encoding of the text and return hex built by ByteUtil.
 */
package com.rennetix.common2.util;

import gnu.crypto.hash.Sha256;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest instances are shared, and md5, sha1 and sha256 lock them because a digest's running
 * state cannot be used by two threads at once.
 */
public final class MessageDigestUtil {

	private static MessageDigest md5 = null;
	private static Sha256 sha256 = null;
	private static MessageDigest sha1 = null;

	static {
		sha256 = new Sha256();
		try {
			// If either lookup fails the error is only logged, leaving that field null.
			md5 = MessageDigest.getInstance("md5");
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
	}

	private MessageDigestUtil() {
	}

	/**
	 * Errors are logged and turned into a null result.
	 */
	public static byte[] md5(byte[] src) {
		try {
			synchronized (md5) {
				return md5.digest(src);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Uses its own MessageDigest, so it needs no lock; it reads the stream to the end and leaves
	 * closing it to the caller.
	 */
	public static byte[] md5(InputStream stream) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		DigestInputStream dis = new DigestInputStream(stream, md);
		byte[] buffer = new byte[8192];
		// 使用DigestInputStream读取文件
		while ((dis.read(buffer)) != -1)
			;
		return md.digest();
	}

	public static String sha1(String src) {

		synchronized (sha1) {
			byte[] data = src.getBytes();
			// update and digest run under one lock so no other thread's bytes enter this hash;
			// digest also resets the instance for the next call.
			sha1.update(data, 0, data.length);
			byte[] bytes = sha1.digest();

			return new String(ByteUtil.toHexString(bytes, 0, bytes.length, 0, ""));
		}
	}

	public static byte[] sha256(byte[] src) {
		synchronized (sha256) {
			sha256.update(src, 0, src.length);
			return sha256.digest();
		}

	}

	/**
	 * getBytes uses the platform encoding, so the same text can give different hex on machines
	 * with different default charsets.
	 */
	public static String sha256(String src) {
		synchronized (sha256) {
			byte[] data = src.getBytes();
			sha256.update(data, 0, data.length);
			return new String(ByteUtil.toHexString(sha256.digest()));
		}

	}

	public static void main(String[] args) throws Exception {
		InputStream stream = new FileInputStream(new File("/home/sample/2m.zip"));

		byte[] digest = MessageDigestUtil.md5(stream);
		stream.close();

		System.out.println(new String(digest));
	}

}
