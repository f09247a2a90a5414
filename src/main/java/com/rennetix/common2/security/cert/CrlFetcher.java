/*
 * Supplies a CA's raw CRL bytes through getCRL, with close ending use.
 */
package com.rennetix.common2.security.cert;

public interface CrlFetcher {
	
	public void close();

	public byte[] getCRL() throws Exception;
}
