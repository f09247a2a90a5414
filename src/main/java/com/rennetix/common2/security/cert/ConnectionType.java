package com.rennetix.common2.security.cert;

/**
 * Each constant names one transport. HTTP_AGENT differs from HTTP only by going through a proxy.
 */
public enum ConnectionType {
	LDAP,      // LDAP 方式
	HTTP,      // HTTP 方式
	HTTP_AGENT // HTTP 通过代理
}
