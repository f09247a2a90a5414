/*
 * Stand-in for the Java deployment settings (com.sun.deploy.config.Config), part of a host program
 * (the Java plug-in and Web Start) that these machines lack. Only the members that ProxyOutput's
 * script names. Values are read from Java system properties of the same names; a proxy type that
 * is not set reads as none.
 */
package com.sun.deploy.config;

public class Config {

	public static final String PROX_TYPE_KEY = "deployment.proxy.type";
	public static final String PROX_HTTP_HOST_KEY = "deployment.proxy.http.host";
	public static final String PROX_HTTP_PORT_KEY = "deployment.proxy.http.port";
	public static final String PROX_HTTPS_HOST_KEY = "deployment.proxy.https.host";
	public static final String PROX_HTTPS_PORT_KEY = "deployment.proxy.https.port";
	public static final String PROX_SOX_HOST_KEY = "deployment.proxy.socks.host";
	public static final String PROX_SOX_PORT_KEY = "deployment.proxy.socks.port";

	public static final int PROX_TYPE_NONE = 0;
	public static final int PROX_TYPE_MANUAL = 1;
	public static final int PROX_TYPE_BROWSER = 3;

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static int getIntProperty(String key) {
		return Integer.getInteger(key, PROX_TYPE_NONE);
	}
}
