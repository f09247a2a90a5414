/*
 * Certificate search driven by an LDAP keyword map, split into running the query, reading the
 * found certificates and closing.
 */
package com.rennetix.common2.security.cert;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Map;

/**
 * 证书搜索服务接口
 */
public interface CertSearcher {
	
	public void searchCerts(Map<LdapSearchKeyWord, String> params) throws Exception;
	
	public Collection<Certificate> getSearchResult();
	
	public void close();
}
