/*
 * Downloads a CA's CRL over HTTP with the inherited get and returns the body bytes unparsed. The
 * URL comes from a per-CA property read once in the constructor.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.HttpMessenger;
import com.rennetix.common2.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * 获取CRL服务接口--HTTP实现
 */
public class CrlHttpFetcher extends HttpMessenger implements CrlFetcher {
	
	CA ca = null;
	
	String url = "";
	
	public CrlHttpFetcher(CA ca) {
		this.ca = ca;
		
		// The property key is built from the lowercased abbreviation, e.g. "GDCA" gives
		// rennetix.common.security.gdca.http.crl.url.
		this.url = IOUtil.getProperty("rennetix.common.security." + ca.getAbbreviateName().toLowerCase() + ".http.crl.url");
	}
	
	public byte[] getCRL() throws Exception {
		
		// A missing or blank URL fails before any request is made.
		if(url == null || "".equals(url.trim())) { 
			throw new RuntimeException(" can not find the url use for download url!");
		}
		
		HttpResponse rsp = get(url);
		
		// The body stream is handed to IOUtil.read, and its bytes are returned as the CRL.
		InputStream is = rsp.getEntity().getContent();
		
		return parseCRL(is);
	}

	private byte[] parseCRL(InputStream is) throws IOException {
		return IOUtil.read(is);
	}

}
