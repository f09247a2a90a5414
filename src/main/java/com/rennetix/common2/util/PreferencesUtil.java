/*
 * Reads and writes string settings in the current user's preference node for this class's package;
 * the constants are the key names stored there.
 */
package com.rennetix.common2.util;

import java.util.prefs.Preferences;

public class PreferencesUtil {

	private static Preferences pref = Preferences.userNodeForPackage(PreferencesUtil.class);

	public static final String ECNRYPTONE_DIR = "encryptoneDirectory";

	public static final String KEY_TYPE = "key_type";

	public static final String LANGUAGE = "language";
	
	public static final String CONNECTION_TYPE = "connection_type";
	
	public static final String CRL_CONNECTION_TYPE = "crl_connection_type";

	private PreferencesUtil() {
	}

	/**
	 * Returns null when the key was never set or has been removed.
	 */
	public static String get(String key) {
		return pref.get(key, null);
	}

	public static void set(String key, String value) {
		// A null value deletes the key rather than storing anything.
		if (value == null) {
			pref.remove(key);
		} else {
			pref.put(key, value);
		}

	}
}
