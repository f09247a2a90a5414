package com.rennetix.common2.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stream helpers and the library's settings.
 */
public final class IOUtil {

	private static final String SETTINGS = "/rennetix.properties";

	private static Properties settings = null;

	private IOUtil() {
	}

	/**
	 * Closes quietly; a null stream is skipped.
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end, without closing it.
	 */
	public static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(is, bos);
		return bos.toByteArray();
	}

	public static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
		} finally {
			close(fos);
		}
	}

	/**
	 * Writes the stream to the file, without closing the stream. A failure after the file is
	 * opened is thrown as a RuntimeException.
	 */
	public static void write(File file, InputStream is) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			copy(is, fos);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(fos);
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}

	/**
	 * The Java system property of that name when it is set, else the value in the bundled
	 * rennetix.properties, else null.
	 */
	public static synchronized String getProperty(String key) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		if (settings == null) {
			settings = new Properties();
			InputStream is = IOUtil.class.getResourceAsStream(SETTINGS);
			try {
				if (is != null) {
					settings.load(is);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(is);
			}
		}
		return settings.getProperty(key);
	}
}
