/*
 * Looks up certificates and a CRL in a CA's LDAP directory through JNDI. Two anonymous directory
 * contexts, one for the certificate host and one for the CRL host, are opened on first use and
 * kept until close. searchCerts turns the Email and CN parameters into one filter, runs it under
 * three search bases, and keeps each base's results plus a merged list for the getters to return.
 * getCRL reads the first revocation list found under the CRL base.
 */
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

public class HKPostLdapSearcher implements CertSearcher ,CrlFetcher{

	/**
	 * JNDI context factory of the JDK's built-in LDAP provider.
	 */
	public static final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String SEARCHBASE_ORGANISATIONAL = "o=Hongkong Post e-Cert (Organisational),c=HK";
	public static final String SEARCHBASE_PERSONAL = "o=Hongkong Post e-Cert (Personal),c=HK";
	public static final String SEARCHBASE_ENCIPHERMENT = "o=Hongkong Post e-Cert (Encipherment),c=HK";
	public static final String ISSUER_P = "Personal";
	public static final String ISSUER_O = "Organisational";
	public static final String ISSUER_E = "Encipherment";
	public static final String ENCRYPTION_SIMPLE = "simple";
	public static final String ENCRYPTION_NONE = "none";
	public static final String SEARCH_TIMEOUT = "com.sun.jndi.ldap.read.timeout";

	/**
	 * Default hosts: the CA constructor keeps them when its property is missing, and the URL
	 * constructor always replaces them.
	 */
	private String HOST_URL = "ldap://ldap2.hongkongpost.gov.hk:389";
	private String CRL_HOST_URL = "ldap://ldap1.hongkongpost.gov.hk:389";
	private String CRL_SEARCH_BASE = "cn=Hongkong Post e-Cert CA 1 CRL1, o=Hongkong Post, c=HK";

	/**
	 * Created lazily by getCertsContext and getCrlContext, then reused by every later search until
	 * close.
	 */
	private DirContext ctx = null;
	private DirContext crlCtx = null;

	/**
	 * Rebuilt by each context factory method, so it holds the settings of whichever context was
	 * created last.
	 */
	private Hashtable<String, String> env;

	/**
	 * Cleared and refilled by each searchCerts, so a reference returned earlier by getAllCerts
	 * shows the newest results. The three per-base lists stay null until the first search.
	 */
	private Collection<Certificate> allCerts = new ArrayList<Certificate>();
	private Collection<Certificate> oCerts = null;
	private Collection<Certificate> pCerts = null;
	private Collection<Certificate> eCerts = null;

	public HKPostLdapSearcher(String ldapUrl, String crlLdapUrl) throws Exception {
		HOST_URL = ldapUrl;
		CRL_HOST_URL = crlLdapUrl;
	}

	/**
	 * Property keys come from the CA's abbreviated name in lower case, so "SZCA" gives
	 * "rennetix.common.security.szca.ldap.certs.address". A null property value keeps the built-in
	 * host.
	 */
	public HKPostLdapSearcher(CA ca) throws Exception {
		String certHostUrl = IOUtil.getProperty("rennetix.common.security."+
				ca.getAbbreviateName().toLowerCase()+".ldap.certs.address");
		String crlHostUrl = IOUtil.getProperty("rennetix.common.security."+
				ca.getAbbreviateName().toLowerCase()+".ldap.crl.address");
		if (certHostUrl != null)
			HOST_URL = certHostUrl;
		if (crlHostUrl != null)
			CRL_HOST_URL = crlHostUrl;
	}

	/**
	 * Returns the cached context or opens one with no authentication. Because it is synchronized
	 * on the same instance as getCrlContext, concurrent first calls cannot create two contexts.
	 */
	private synchronized DirContext getCertsContext() throws NamingException {
		if (null != ctx) {
			return ctx;
		}

		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		env.put(Context.PROVIDER_URL, HOST_URL);
		env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);

		ctx = new InitialDirContext(env);
		return ctx;
	}

	private synchronized DirContext getCrlContext() throws NamingException {
		if (null != crlCtx) {
			return crlCtx;
		}

		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		env.put(Context.PROVIDER_URL, CRL_HOST_URL);
		env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);
		crlCtx = new InitialDirContext(env);
		return crlCtx;
	}

	/**
	 * A failure closing the certificate context is printed and does not stop closing the CRL
	 * context.
	 */
	public void close() {
		try {
			if (null != ctx) {
				ctx.close();
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}

		try {
			if (null != crlCtx) {
				crlCtx.close();
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	private SearchControls getSearchControls() {
		SearchControls constraints = new SearchControls();
		// Subtree scope matches entries at any depth under the search base, not only its direct
		// children.
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return constraints;
	}

	/**
	 * Throws RuntimeException when neither Email nor CN gives a non-blank value. Any failure
	 * during the search or while decoding an entry is printed, and the certificates decoded so far
	 * are returned, so errors show up as a shorter or empty list.
	 */
	private List<Certificate> getCerts(String searchBase,
			Map<LdapSearchKeyWord, String> params) throws NamingException,
			CertificateException {
		List<Certificate> list = new ArrayList<Certificate>();

		String filter = buildSearchFilter(params);
		if (filter == null) {
			throw new RuntimeException(
					"is not find search certificate condition!");
		}

		// getCertsContext either returns a context or throws NamingException, so this test holds
		// whenever it returns.
		if (null != getCertsContext()) {
			try {
				NamingEnumeration<SearchResult> results = getCertsContext()
						.search(searchBase, filter, getSearchControls());
				while (results != null && results.hasMore()) {
					SearchResult sr = results.next();
					Attributes attrs = sr.getAttributes();
					// Each entry's userCertificate;binary value is cast to a byte array and
					// decoded. An entry without that attribute ends the loop through the catch
					// below.
					X509Certificate xcert = CertUtil.decode((byte[]) attrs.get(
							"userCertificate;binary").get());
					list.add(xcert);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Values are trimmed and escaped. For example, mail " a@b " with cn "Li" gives
	 * "(&(mail=a@b)(cn=Li))", either one alone gives just its own clause, and both blank give
	 * null.
	 */
	private String buildSearchFilter(Map<LdapSearchKeyWord, String> params) {
		String mail = params.get(LdapSearchKeyWord.Email);
		String cn = params.get(LdapSearchKeyWord.CN);

		String condition1 = null;
		String condition2 = null;
		String filter = null;
		if (mail != null && mail.trim().length() != 0) {
			condition1 = "(mail=" + escapeFilterValue(mail.trim()) + ")";
		}
		if (cn != null && cn.trim().length() != 0) {
			condition2 = ("(cn=" + escapeFilterValue(cn.trim()) + ")");
		}
		if (condition1 != null && condition2 != null) {
			filter = "(&" + condition1 + condition2 + ")";
		} else if (condition1 != null) {
			filter = condition1;
		} else if (condition2 != null) {
			filter = condition2;
		}
		return filter;
	}

	// escapes the special characters of an LDAP filter value (RFC 4515)
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		// For example, "a*(b)" becomes "a\2a\28b\29", so the value cannot add wildcards or close
		// the clause.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Searches the organisational, personal and encipherment bases in that order. Without Email or
	 * CN the first search throws, and the earlier results stay untouched.
	 */
	public void searchCerts(Map<LdapSearchKeyWord, String> params) throws NamingException, CertificateException {
		oCerts = getCerts(SEARCHBASE_ORGANISATIONAL, params);
		pCerts = getCerts(SEARCHBASE_PERSONAL, params);
		eCerts = getCerts(SEARCHBASE_ENCIPHERMENT, params);

		// Cleared first so results of an earlier search do not pile up. The merged order is
		// personal, organisational, then encipherment.
		allCerts.clear();
		allCerts.addAll(pCerts);
		allCerts.addAll(oCerts);
		allCerts.addAll(eCerts);
	}
 
	public Collection<Certificate> getAllCerts() {
		return allCerts;
	}
	
	public Collection<Certificate> getSearchResult() {
		return allCerts;
	}

	/**
	 * Null until searchCerts has run.
	 */
	public Collection<Certificate> getPersonalCerts() {
		return pCerts;
	}

	public Collection<Certificate> getOrgnizationCerts() {
		return oCerts;
	}

	public Collection<Certificate> getEnciphermentCerts() {
		return eCerts;
	}

	public byte[] getCRL() throws NamingException {
		return searchCRL();
	}

	/**
	 * Returns the first "certificateRevocationList;binary" value found under the CRL base,
	 * skipping entries without it. On a search error or when nothing is found it throws
	 * NamingException.
	 */
	public byte[] searchCRL() throws NamingException {
		if (null != getCrlContext()) {
			// Matches every entry, so the loop walks the subtree until an entry carries a CRL.
			String filter = "(objectclass=*)";
			try {
				NamingEnumeration<SearchResult> results = getCrlContext()
						.search(CRL_SEARCH_BASE, filter,
								getSearchControls());
				while (results != null && results.hasMore()) {
					SearchResult sr = results.next();
					Attributes attrs = sr.getAttributes();
					Attribute at = attrs
							.get("certificateRevocationList;binary");
					if( at != null ){
						// Closes the enumeration before returning so the unread results are
						// released.
						results.close();
						return (byte[]) at.get();
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		
		throw new NamingException("No crl found!");
	}
	
}
