/*
 * Tests whether a whole string matches one email-address pattern; null gives false.
 */
package com.rennetix.common2.util;

import java.util.regex.Pattern;

public final class StringUtil {

	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

	private StringUtil() {
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
}
