/*
 * Static helpers that sign bytes with a private key and check a signature with a public key
 * through java.security.Signature, always with SHA-1 as the digest.
 */
package com.rennetix.common2.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class SignUtil {
	
	private SignUtil() {
		// enforce to use static methods.
	}
	
	public static byte[] sign(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException{
		// The algorithm name is built from the key type: an RSA key gives SHA1withRSA; a key type
		// with no matching SHA-1 signature algorithm throws NoSuchAlgorithmException.
		Signature signer = Signature.getInstance("SHA1with"+key.getAlgorithm());
		signer.initSign(key);
		signer.update(data);
		return signer.sign();
	}
	
	public static byte[] sign(byte[] data, PrivateKey key, Provider provider) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException{
		// Same steps, but the signature engine comes from the given provider instead of the first
		// installed one that supports the name.
		Signature signer = Signature.getInstance("SHA1with"+key.getAlgorithm(), provider);
		signer.initSign(key);
		signer.update(data);
		return signer.sign();
	}

	public static boolean verify(byte[] data, PublicKey key, byte[] sig) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException{
		Signature signer = Signature.getInstance("SHA1with"+key.getAlgorithm());
		signer.initVerify(key);
		signer.update(data);
		return signer.verify(sig);
	}
}
