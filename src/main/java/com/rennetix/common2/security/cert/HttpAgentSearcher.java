/*
 * Queries an HTTP agent with GET requests whose URL combines the configured agent address, an
 * actionType and the CA's abbreviated name. getCRL returns the response body as bytes. searchCerts
 * reads the body as text, one encoded certificate per line, and keeps the parsed list for
 * getSearchResult.
 */
package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.HttpMessenger;
import com.rennetix.common2.util.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Fetches CRLs and certificates from an HTTP agent. Its base URL comes from
 * "rennetix.common.security.httpagent.url", and the CA's abbreviated name is sent as the issuer.
 */
public class HttpAgentSearcher extends HttpMessenger implements CrlFetcher,CertSearcher{

	private CA ca = null;
	private String httpAgentUrl = "";
	/**
	 * Null until searchCerts runs, and replaced by every call to parseCertStream.
	 */
	private Collection<Certificate> certs = null;
	private String issuer = "";
	public HttpAgentSearcher(CA ca){
		this.ca = ca;
		httpAgentUrl = IOUtil.getProperty("rennetix.common.security.httpagent.url");
	}

	@Override
	public byte[] getCRL() throws Exception {
		// The issuer name is appended without URL encoding, unlike the search values.
		String crlUrl = httpAgentUrl + "?actionType=GET_CRL&issuer=" + this.ca.getAbbreviateName();
		InputStream is = null;
		HttpResponse rsp = get(crlUrl);
		// A read failure is printed and, after the stream is closed, turns into the
		// RuntimeException below. A successful read returns before reaching it.
		try{
			is = rsp.getEntity().getContent();
			return IOUtil.read(is);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			IOUtil.close(is);
		}
		throw new RuntimeException("get CRL failure in http_agent mode !");
	}

	@Override
	public void searchCerts(Map<LdapSearchKeyWord, String> params)
			throws Exception {
		// Request and parsing run in one step, and exceptions from either reach the caller.
		InputStream is = getCertsStream(params);
		certs = parseCertStream(is);
	}
	/**
	 * Blank values are skipped, and the others are appended URL-encoded in UTF-8, without trimming.
	 * For example, email "a@b" alone gives "?actionType=SEARCH_CERTS&issuer=SZCA&email=a%40b".
	 */
	private InputStream getCertsStream(Map<LdapSearchKeyWord, String> params) throws Exception {
		String mail = params.get(LdapSearchKeyWord.Email);
		String cn = params.get(LdapSearchKeyWord.CN);
		String condition = "";
		if (mail != null && mail.trim().length() != 0) {
			condition += "&email=" + URLEncoder.encode(mail, "utf-8") + "";
		}
		if (cn != null && cn.trim().length() != 0) {
			condition += "&cn=" + URLEncoder.encode(cn, "utf-8") + "";
		}
		String certUrl = httpAgentUrl + "?actionType=SEARCH_CERTS&issuer=" + this.ca.getAbbreviateName() + condition;
		HttpResponse rsp = get(certUrl);
		return rsp.getEntity().getContent();
	}


	@Override
	public Collection<Certificate> getSearchResult() {
		return certs;
	}

	/**
	 * Decodes each non-empty UTF-8 line with CertUtil.decode, and a line reading exactly "timeout"
	 * throws IOException. The certs field is set to the new list before reading, so after a throw
	 * getSearchResult holds the certificates parsed up to that line. A null stream gives null.
	 */
	private Collection<Certificate> parseCertStream(InputStream is) throws CertificateException, IOException {
		if( is == null ){
			return null;
		}
		String line = "";
		BufferedReader br = null;
		certs = new ArrayList<Certificate>();
		try {
			br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			while ((line = br.readLine()) != null) {
				if ("".equals(line))
					continue;
				if( "timeout".equals(line)){
					throw new IOException("timeout");
				}
				X509Certificate xcert = CertUtil.decode(line);
				certs.add(xcert);
			}
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}finally{
			br.close();
		}
		return certs;
	}
}
