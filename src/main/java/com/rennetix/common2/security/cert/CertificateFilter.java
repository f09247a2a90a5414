package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.BASE64Codec;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * Filters certificates by matching their issuer string against a list of patterns.
 */
public class CertificateFilter {
	/**
	 * Null until setParameter runs. Before that, accept catches the resulting NullPointerException
	 * and returns false.
	 */
	protected String[] matchStrings;
	
	private static boolean PLAIN=false; // when true, the filter parameter is plain text instead of Base64
	
	/**
	 * Validate the given certificate.
	 * @param certificate the certificate to check
	 * @return the certificate is acceptable or not, true if the certificate
	 * is acceptable, false if the certificate is unacceptable
	 */
	public boolean accept(X509Certificate certificate) {
		try {
			String dn = this.getCertificateIssuerString(certificate);
	        // The certificate is accepted as soon as any pattern occurs in the issuer DN.
	        for(int i=0; i<matchStrings.length; ++i) {
	            if(this.compare(dn, matchStrings[i]))
	            	return true;
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
		
		// Be nice, and let the user choose..
		return matchStrings.length==0;
	}

	public void setParameter(String b64filter) {
		String plainFilter="";
		if(PLAIN) {
			plainFilter=b64filter;
		} else {
			byte ba[]=null;
			try {
				ba=BASE64Codec.decode(b64filter.getBytes("utf-8"));
				plainFilter= new String(ba, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Patterns are separated by "|". StringTokenizer drops empty tokens, so "A||B" gives two
		// patterns, and an empty filter gives none, which accepts everything.
		StringTokenizer tok=new StringTokenizer(plainFilter, "|");
		this.matchStrings=new String[tok.countTokens()];
		for(int tokNo = 0; tok.hasMoreTokens();) {
			String token = tok.nextToken();
			matchStrings[tokNo++] = token;
		}
	}

	/**
	 * Get certificate issuer String from certificate.
	 * @param certificate
	 * @return
	 * @throws Exception
	 */
	public String getCertificateIssuerString(X509Certificate certificate) throws Exception {
		return certificate.getIssuerX500Principal().toString();
	}
	
	/**
	 * compare the two string
	 * @param tbm certificate issuer string
	 * @param pattern certificate issuer filter string
	 * @return true, when accept the string, otherwise, return false
	 */
	public boolean compare(String tbm, String pattern) {
		// A case-sensitive substring match. Subclasses can override this to match differently.
		return tbm.indexOf(pattern)!=-1;
	}
}
