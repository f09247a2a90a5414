package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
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

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

/**
 * Works like the other LDAP searchers, except that cn is sent as a GBK-byte substring match and
 * CRLs are read through JNDI.
 */
public class HBCALdapSearcher implements CertSearcher, CrlFetcher {

    public static final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

    public static final String SEARCHBASE_ENCIPHERMENT = "C=CN";

    public static final String ENCRYPTION_NONE = "none";
    /**
     * These are instance fields, so each searcher keeps its own addresses.
     */
    private String HOST_URL = "ldap://ldap.hbca.org.cn:389";
    private String CRL_HOST_URL = "ldap://ldap.hbca.org.cn:389";
    private String CRL_SEARCH_BASE = "cn=crl,C=CN"; 
    // Hashtable for environmental information
    private Hashtable<String, String> env;
    private DirContext crlCtx = null;
    private DirContext ctx = null;
    private Collection<Certificate> allCerts = new ArrayList<Certificate>();
    private List<Certificate> eCerts = null;

    /**
     * Uses the given URLs as they are, with no property lookup.
     */
    public HBCALdapSearcher(String ldapUrl, String crlLdapUrl) throws Exception {
        HOST_URL = ldapUrl;
        CRL_HOST_URL = crlLdapUrl;
    }

    /**
     * Property keys use the lower-cased abbreviation, e.g. "AB" gives
     * rennetix.common.security.ab.ldap.certs.address. An unset property keeps the default.
     */
    public HBCALdapSearcher(CA ca) throws javax.naming.NamingException {

        String certHostUrl = IOUtil.getProperty("rennetix.common.security." + ca.getAbbreviateName().toLowerCase() + ".ldap.certs.address");
        String crlHostUrl = IOUtil.getProperty("rennetix.common.security." + ca.getAbbreviateName().toLowerCase() + ".ldap.crl.address");

        if (certHostUrl != null) {
            HOST_URL = certHostUrl;
        }

        if (crlHostUrl != null) {
            CRL_HOST_URL = crlHostUrl;
        }
    }

    /**
     * Obtains the directory context that is used to access the LDAP server to
     * perform certificate searches; it is created on first use and reused afterwards.
     */
    private synchronized DirContext getCertContext() throws javax.naming.NamingException {

        // if you have already got the reference to the context, return it
        if (ctx != null) {
            return ctx;
        }
        // otherwise, initiate the LDAP Context
        // initialize the environment
        env = new Hashtable<String, String>();
        // specify the inital context factory
        env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
        // specify the host url
        env.put(Context.PROVIDER_URL, HOST_URL);
        // anonymous access, no authentication
        env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);
        // try to instantiate a DirContext object for directory access
        ctx = new InitialDirContext(env);
        // provide the configured instance the calling method
        return ctx;
    }

    /**
     * Obtains the directory context that is used to access the LDAP server to
     * perform CRL searches; it is created on first use and reused afterwards.
     */
    private synchronized DirContext getCrlContext() throws javax.naming.NamingException {
        // if you have already got the reference to the context, return it
        if (crlCtx != null) {
            return crlCtx;
        }
        // otherwise, initiate the LDAP Context
        // initialize the environment
        env = new Hashtable<String, String>();
        // specify the inital context factory
        env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
        // specify the host url
        env.put(Context.PROVIDER_URL, CRL_HOST_URL);
        // anonymous access, no authentication
        env.put(Context.SECURITY_AUTHENTICATION, ENCRYPTION_NONE);
        // try to instantiate a DirContext object for directory access
        crlCtx = new InitialDirContext(env);
        // provide the configured instance the calling method
        return crlCtx;
    }

    /**
     * close context.
     */
    public void close() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ex) {
                ex.printStackTrace();
            }
        }
        if (crlCtx != null) {
            try {
                crlCtx.close();
            } catch (NamingException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the search constraints that defines the scope of the search
     */
    private SearchControls getSearchControls() {
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        constraints.setDerefLinkFlag(false);
        constraints.setReturningObjFlag(false);
        constraints.setCountLimit(0);
        return constraints;
    }

    // encodes every GBK byte of the string as an LDAP filter escape "\XX"
    public static String stringToBinary(String str) throws UnsupportedEncodingException {
        // Negative bytes sign-extend to eight hex digits, so substring(6) keeps the last two. For
        // example, byte 0xD6 (-42) gives "ffffffd6", which is appended as "\D6". Byte 0x41 gives
        // "\41".
        byte[] b = str.getBytes("gbk");

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            if (b[i] < 0) {
                sb.append("\\" + Integer.toHexString(b[i]).substring(6).toUpperCase());
            } else {
                sb.append("\\" + Integer.toHexString(b[i]).toUpperCase());
            }
        }

        return sb.toString();
    }

    // escapes characters that have a special meaning in an LDAP search filter
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The mail value is trimmed and escaped. cn is only tested for blankness after trimming; it is
     * then encoded untrimmed and wrapped in wildcards, so it matches any cn containing those
     * bytes. When both are present they are ANDed; when neither is, null is returned.
     */
    private String buildSearchFilter(Map<LdapSearchKeyWord, String> params) throws UnsupportedEncodingException {
        String mail = params.get(LdapSearchKeyWord.Email);
        String cn = params.get(LdapSearchKeyWord.CN);

        String condition1 = null;
        String condition2 = null;
        String filter = null;



        if (mail != null && mail.trim().length() != 0) {
            condition1 = "(mail=" + escapeFilterValue(mail.trim()) + ")";
        }
        if (cn != null && cn.trim().length() != 0) {
            condition2 = "(cn=*" + stringToBinary(cn) + "*)";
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

    /**
     * Requests both jitencryptcert and userCertificate;binary and decodes every value of each
     * returned attribute as a certificate, so one entry can add several.
     */
    private List<Certificate> getCerts(String searchBase, Map<LdapSearchKeyWord, String> params) throws javax.naming.NamingException, CertificateException, LDAPException, UnsupportedEncodingException {
        List<Certificate> list = new ArrayList<Certificate>();
        LDAPEntry findEntry = null;
        LDAPConnection ld = null;

        String filter = buildSearchFilter(params);

        System.out.println("filter=" + filter);
        // check to make sure there's a directory context
        if (null != getCertContext()) {

            String node1 = "jitencryptcert";
            String node2 = "userCertificate;binary";


            try {
                String[] strAttrs = {node1, node2};
                ld = ConnectLDAP.getConnection(HOST_URL);
                LDAPSearchConstraints cons = ld.getSearchConstraints();
                // These constraints are passed to the search below, so results arrive one entry
                // per batch.
                cons.setBatchSize(1);
                LDAPSearchResults res =
                        ld.search(searchBase, LDAPConnection.SCOPE_SUB, filter, strAttrs, false, cons);
                while (res != null && res.hasMoreElements()) {
                    findEntry = res.next();
                    LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
                    Enumeration enumAttrs = findAttrs.getAttributes();
                    while (enumAttrs.hasMoreElements()) {
                        LDAPAttribute anAttr = (LDAPAttribute) enumAttrs.nextElement();
                        byte[][] values = anAttr.getByteValueArray();
                        if (values != null) {
                            for (byte[] value : values) {
                                X509Certificate cert = CertUtil.decode(value);
                                list.add(cert);
                            }
                        }
                    }
                }
            } finally {
                // The connection is released even if the search or a decode throws.
                if (ld != null && ld.isConnected()) {
                    ConnectLDAP.closeConnection(ld);
                }
            }
        } else {
            return null;
        }
        return list;
    }

    /**
     * The previous result is cleared before the new one is copied in. getSearchResult returns this
     * same collection.
     */
    public void searchCerts(Map<LdapSearchKeyWord, String> params) throws Exception {
        eCerts = getCerts(SEARCHBASE_ENCIPHERMENT, params);
        allCerts.clear();
        allCerts.addAll(eCerts);
    }

    public Collection<Certificate> getSearchResult() {
        return allCerts;
    }

    public byte[] getCRL() throws Exception {
        return searchCRL();
    }

    /**
     * Scans every entry under cn=crl,C=CN and returns the first certificateRevocationList;binary
     * value. Errors during the search are printed and end, like no match, in NamingException.
     */
    public byte[] searchCRL() throws NamingException {
        NamingEnumeration<SearchResult> results = null;
        // check to make sure there's a directory context
        if (null != getCrlContext()) {
            // This filter matches every entry, so the attribute check below is what selects the
            // CRL.
            String filter = "(objectclass=*)";
            try {

                results =
                        getCrlContext().search(CRL_SEARCH_BASE, filter, getSearchControls());
                while (results != null && results.hasMore()) {
                    SearchResult sr = results.next();
                    Attributes attrs = sr.getAttributes();
                    Attribute at = attrs.get("certificateRevocationList;binary");
                    if (at != null) {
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
