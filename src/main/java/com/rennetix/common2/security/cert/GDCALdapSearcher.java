package com.rennetix.common2.security.cert;

import com.rennetix.common2.util.IOUtil;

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
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

/**
 * Looks up certificates and fetches the CRL over LDAP with anonymous binds. Server addresses come
 * from per-CA properties and fall back to the defaults below.
 */
public class GDCALdapSearcher implements CrlFetcher, CertSearcher {

    public static final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String ENCRYPTION_NONE = "none";
    /**
     * This field is static, so the constructor's property value replaces it for every instance of
     * this class, not only the one being built.
     */
    private static String HOST_URL = "ldap://61.142.239.49:389";
    private static String CRL_HOST_URL = "ldap://61.142.239.49:389";
    private static final String CERT_SEARCH_BASE = "c=cn";
    private static final String CRL_SEARCH_BASE = "c=cn";
    // Hashtable for environmental information
    private Hashtable<String, String> env;
    private DirContext crlCtx = null;
    private DirContext ctx = null;
    private List<Certificate> allCerts = new ArrayList<Certificate>();
    private List<Certificate> eCerts = null;

    /**
     * Property keys use the CA's abbreviated name in lower case. For example, "AB" gives
     * rennetix.common.security.ab.ldap.certs.address. An unset property (null) leaves the current URL
     * unchanged.
     */
    public GDCALdapSearcher(CA ca) throws javax.naming.NamingException {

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
        constraints.setReturningObjFlag(true);
        // A count limit of 0 lets the server return any number of entries.
        constraints.setCountLimit(0);
        return constraints;
    }

    // escapes characters that have a special meaning in an LDAP search filter
    private static String escapeFilterValue(String value) {
        // Example: a*b(c) becomes a\2ab\28c\29, so the input cannot add wildcards or filter
        // operators.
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
     * Values are trimmed and blank ones are ignored. When both email and cn are given they are
     * ANDed, e.g. (&(mail=x)(cn=y)). When neither is given, null is returned.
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
            condition2 = "(cn=" + escapeFilterValue(cn.trim()) + ")";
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
     * Every value of every returned attribute is decoded as an X.509 certificate. An empty list
     * means no entry matched.
     */
    private List<Certificate> getCerts(String searchBase, Map<LdapSearchKeyWord, String> params) throws javax.naming.NamingException, CertificateException, LDAPException {
        List<Certificate> list = new ArrayList<Certificate>();
        LDAPEntry findEntry = null;
        LDAPConnection ld = null;

        String filter = buildSearchFilter(params);

        System.out.println("filter=" + filter);
        // check to make sure there's a directory context
        if (null != getCertContext()) {
            // attribute of user certificate
            String node = "userCertificate;binary";

            try {
                
                String[] strAttrs = {node};
                ld = ConnectLDAP.getConnection(HOST_URL);

                LDAPSearchConstraints cons = ld.getSearchConstraints();
                cons.setBatchSize(1);

                // SCOPE_SUB covers the whole subtree under the base. Only userCertificate;binary
                // is requested, and its values are returned.
                LDAPSearchResults res =
                        ld.search(searchBase, LDAPConnection.SCOPE_SUB, filter, strAttrs, false);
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
                // The connection is released even when the search or a decode throws.
                if (ld != null && ld.isConnected()) {
                    ConnectLDAP.closeConnection(ld);
                }
            }
        }
        return list;
    }

    /**
     * Returns the first value of the first crlDistributionPoint entry that carries a CRL, trying
     * the ";binary" attribute before the plain name. Any failure is printed and ends, like no
     * match, in NamingException.
     */
    public byte[] searchCRL() throws Exception {
        String filter = "(objectclass=crlDistributionPoint)";
        String crlAttrName = "certificateRevocationList";
        LDAPEntry entry = null;
        LDAPConnection ld = null;

        try {
            ld = ConnectLDAP.getConnection(CRL_HOST_URL);

            LDAPSearchResults result =
                    ld.search(CRL_SEARCH_BASE, LDAPConnection.SCOPE_SUB,
                    filter, null, false);

            while (result.hasMoreElements()) {
                entry = result.next();
                LDAPAttribute attr = entry.getAttribute(crlAttrName + ";binary");
                if (attr == null) {
                    attr = entry.getAttribute(crlAttrName);
                    if (attr == null) {
                        continue;
                    }
                }

                // Only the first value is used; any further values are ignored.
                return attr.getByteValueArray()[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (ld != null && ld.isConnected()) {
                ConnectLDAP.closeConnection(ld);
            }
        }

        throw new NamingException("No crl found!");
    }

    @Override
    public byte[] getCRL() throws Exception {
        return searchCRL();
    }

    @Override
    public void searchCerts(Map<LdapSearchKeyWord, String> params) throws Exception {
        // The previous result is cleared before the new one is copied in. getSearchResult hands
        // out this same list, so anyone holding it sees it change.
        eCerts = getCerts(CERT_SEARCH_BASE, params);
        allCerts.clear();
        allCerts.addAll(eCerts);
    }

    @Override
    public Collection<Certificate> getSearchResult() {
        return allCerts;
    }
}
