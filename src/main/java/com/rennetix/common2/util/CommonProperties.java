/*
 * Holds constant configuration key parts: PREFIX ends with a dot, several suffixes begin with one,
 * and HTTP_AGENT_URL has neither. The private constructor prevents instances.
 */
package com.rennetix.common2.util;

public class CommonProperties {

    public static final String PREFIX = "rennetix.common.security.";
    public static final String CRL_PATH = ".crl.saveas";
    public static final String HTTP_AGENT_URL = "httpagent.url";

    public static final String HTTP_CRL_URL = ".http.crl.url";
    public static final String LDAP_CERTS_ADDRESS = ".ldap.certs.address";
    public static final String LDAP_CRL_ADDRESS = ".ldap.crl.address";
    public static final String CERTS_CONNECTION_TYPE = ".certs.searchmode";

    public static final String CRL_CONNECTION_TYPE = ".crl.downloadmode";
    
    private CommonProperties(){}
}
