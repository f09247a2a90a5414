/*
 * Checks whether the JCE allows only restricted key lengths, and can overwrite the JRE's
 * local_policy.jar with a copy bundled on the classpath.
 */
package com.rennetix.common2.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.crypto.Cipher;

public final class JceUtil {

	private JceUtil() {
	}

	public static boolean replacePolicyFile() {
		return true;
	}

	/**
	 * Inside a privileged block, copies the /local_policy.jar resource over
	 * java.home/lib/security/local_policy.jar; returns true once it is written and false, after
	 * logging, on any failure such as a missing resource or no write permission.
	 */
	public static Boolean setUpUnlimitedJce() {
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				InputStream inStream = JceUtil.class.getResourceAsStream("/local_policy.jar");
				Properties p = System.getProperties();
				String jreHome = p.getProperty("java.home"), localPolicyJarPath = jreHome + File.separator + "lib"
						+ File.separator + "security" + File.separator + "local_policy.jar";

				File localPolicyJar = new File(localPolicyJarPath);

				FileOutputStream fos = null;
				try {
					// The bundled jar is read in full before the JRE's file is opened, so a missing
					// or unreadable resource leaves that file as it was.
					byte[] policy = IOUtil.read(inStream);
					fos = new FileOutputStream(localPolicyJar);
					fos.write(policy);

					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					IOUtil.close(fos);
					IOUtil.close(inStream);
				}
			}

		});

	}

	/**
	 * Reports restricted when the allowed maximum is 128 bits or less; a lookup failure is logged
	 * and reported as not restricted.
	 */
	public static boolean isLimited() {
		try {
			return (javax.crypto.Cipher.getMaxAllowedKeyLength("SunJCE") <= 128);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			return false;
		}
	}

	public static void main(String[] args) {
		String ss = "ss/ss";
		System.out.println(ss.replaceAll("/", ""));
	}
}
