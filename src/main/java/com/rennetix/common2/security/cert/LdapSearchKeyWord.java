/*
 * Keys of the search parameter map that searchers read values from.
 */
package com.rennetix.common2.security.cert;

public enum LdapSearchKeyWord {
	Email, CN
}
