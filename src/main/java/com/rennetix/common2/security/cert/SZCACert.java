/*
 * Extra certificate information for SZCA certificates, adding nothing to CertExtraInfo.
 */
package com.rennetix.common2.security.cert;

import java.security.cert.X509Certificate;

public class SZCACert extends CertExtraInfo {

	
	public SZCACert(X509Certificate cert){
		super( cert );
	}
}
