/*
 * Lists the digest algorithms offered for signing, each carrying the identifier string that Bouncy
 * Castle's CMS signature generator uses for it, returned by toBcString.
 */
package com.rennetix.common2.security;

import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * no MD2 algorithm support in rennetix framework.
 */
public enum SignAlgorithm {
	MD5(CMSSignedGenerator.DIGEST_MD5), 
	SHA1(CMSSignedGenerator.DIGEST_SHA1),
	SHA256(CMSSignedGenerator.DIGEST_SHA256);
	
	private final String algorithmString;
	
	private SignAlgorithm(String algStr) {
		this.algorithmString = algStr;
	}
	
	public String toBcString() {
		return algorithmString;
	}
}
