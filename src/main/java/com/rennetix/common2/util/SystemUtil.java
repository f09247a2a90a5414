/*
 * Tells whether the JVM runs on Windows, judged from the os.name property.
 */
package com.rennetix.common2.util;

public final class SystemUtil {

	private SystemUtil() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
