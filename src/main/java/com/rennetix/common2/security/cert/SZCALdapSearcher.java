package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SZCALdapSearcher implements CertSearcher, CrlFetcher {
	public static final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

	public static final String SEARCHBASE_ENCIPHERMENT = "C=CN";
	public static final String ENCRYPTION_SIMPLE = "simple";
	public static final String ENCRYPTION_NONE = "none";

	public String HOST_URL = "ldap://crl.szcert.com:389";
	public String crl_HOST_URL="ldap://crl.szcert.com:389";
	private String CRL_SEARCH_BASE = "cn=crl,OU=CRL,C=CN";
	private DirContext crlCtx = null;
	private DirContext ctx = null;
	private Hashtable<String, String> env;
	private Collection<Certificate> allCerts = new ArrayList<Certificate>();
	private Collection<Certificate> eCerts = null;

	public SZCALdapSearcher(String ldapUrl) throws NamingException {
		HOST_URL = ldapUrl;
	}

	public SZCALdapSearcher(CA ca) throws NamingException {
		String certHostURL = IOUtil.getProperty("rennetix.common.security."+ca.getAbbreviateName().toLowerCase()+".ldap.certs.address");
		String crlHostURL = IOUtil.getProperty("rennetix.common.security."+ca.getAbbreviateName().toLowerCase()+".ldap.crl.address");
		if(certHostURL!=null)
			HOST_URL = certHostURL;	
		if(crlHostURL!=null)
			crl_HOST_URL = crlHostURL;	
		System.out.println("HOST_URL="+HOST_URL);
		System.out.println("crl_HOST_URL="+crl_HOST_URL);
	}

	private synchronized DirContext getContext() throws NamingException {
		if (ctx != null)
			return ctx;
		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		env.put(Context.PROVIDER_URL, HOST_URL);
		env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);
		env.put("com.sun.jndi.ldap.read.timeout", "20000");
		ctx = new InitialDirContext(env);
		return ctx;
	}

	private synchronized DirContext getCrlContext() throws NamingException {
		if(crlCtx != null)
			return crlCtx;
		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		env.put(Context.PROVIDER_URL, crl_HOST_URL);
		env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);
		crlCtx = new InitialDirContext(env);
		return crlCtx;
	}

	public void close() {
		try {
			if (null != ctx)
				ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		try {
			if (null != crlCtx)
				crlCtx.close();
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	private SearchControls getSearchControls() {
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		constraints.setDerefLinkFlag(false);
		constraints.setReturningObjFlag(false);
		constraints.setCountLimit(0); // no limit at all.
		return constraints;
	}

	private List<Certificate> getCerts(String searchBase, Map<LdapSearchKeyWord, String> params) throws NamingException,
			CertificateException {
		List<Certificate> list = new ArrayList<Certificate>();
		String filter = buildSearchFilter(params); 

		if (filter == null) {
			throw new RuntimeException(
					"is not find search certificate conditions in SZCAldapSearcher!");
		}
		if (null != getContext()) {
			NamingEnumeration<SearchResult> results = getContext().search(
					searchBase, filter, getSearchControls());
			while (results != null && results.hasMore()) {
				SearchResult sr = results.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get("userCertificate;binary");

				int j = attr == null ? 0 : attr.size();
				for (int i = 0; i < j; i++) {
					X509Certificate cert = CertUtil.decode((byte[]) attr.get(i));
					// key usage bit 3: dataEncipherment
					if (cert.getKeyUsage()[3]) {
						list.add(cert);
					}
				}
			}
		}
		return list;

	}

	// Escapes characters that would change the filter structure; '*' is kept for wildcard searches.
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String buildSearchFilter(Map<LdapSearchKeyWord, String> params) {
		String mail = params.get(LdapSearchKeyWord.Email);
		String cn= params.get(LdapSearchKeyWord.CN);
		String condition1 = null;
		String condition2=null;
		String filter = null;
		if (mail != null && mail.trim().length() != 0) {
			condition1 = "(mail=" + escapeFilterValue(mail.trim()) + ")";
		}
		if (cn != null && cn.trim().length() != 0) {
			condition2 = "(cn=" + escapeFilterValue(cn.trim()) + ")";
		}		
		if(condition1!=null&&condition2!=null){
			filter="(&"+condition1+condition2+")";
		}else if(condition1!=null){
			filter=condition1;
		}else if(condition2!=null){
			filter=condition2;
		}
		return filter;
	}
	 

	public void searchCerts(Map<LdapSearchKeyWord, String> params) throws NamingException, CertificateException {

		eCerts = getCerts(SEARCHBASE_ENCIPHERMENT, params);

		allCerts.clear();
		allCerts.addAll(eCerts);

	}

	public byte[] getCRL() throws Exception {

		return searchCRL();

	}

	public byte[] searchCRL() throws NamingException {

		if (null != getCrlContext()) {
			String filter = "(objectclass=*)";
			NamingEnumeration<SearchResult> results = getCrlContext().search(
					CRL_SEARCH_BASE, filter, getSearchControls());

			while (results != null && results.hasMore()) {
				SearchResult sr = results.next();
				Attributes attrs = sr.getAttributes();
				Attribute at = attrs.get("certificateRevocationList;binary");
				if (at != null) {
					results.close();
					return (byte[]) at.get();
				}
			}
		}
		throw new NamingException("No crl found!");
	}

	public Collection<Certificate> getAllCerts() {
		return allCerts;
	}

	public Collection<Certificate> getSearchResult() {
		return allCerts;
	}

	public Collection<Certificate> getEnciphermentCerts() {
		return eCerts;
	}

}
