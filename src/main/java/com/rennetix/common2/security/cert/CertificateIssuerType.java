/*
 * Known issuers, each tied to the exact CN string that CertExtraInfo reads from a certificate's
 * issuer name.
 */
package com.rennetix.common2.security.cert;

public enum CertificateIssuerType {
	
	HKPOSTCA("Hongkong Post e-Cert CA 1"),
	HKPOSTCATrial("Hongkong Post Trial e-Cert CA 1"),
	SZCA("SZCA"),
	HBCA("HBCA"),
	GDCA("GDCA Guangdong Certificate Authority"), // 广东CA
	GDCAMANAGE("\u7ba1\u7406CA");		// GDCA 管理CA
	
	private String issuerCN;
	
	private CertificateIssuerType(String issuerCN) {
		this.issuerCN = issuerCN;
	}
	
	public String issuerCN() {
		return issuerCN;
	}
	
	public static CertificateIssuerType parse(String issuerCN) {
		if(issuerCN == null) 
			return null;
		
		// Matching is exact and case-sensitive, in declaration order; null or an unlisted CN gives
		// null.
		for(CertificateIssuerType t : values()) {
			if(t.issuerCN().equals(issuerCN)) {
				return t;
			}
		}
		return null;
	}
}
