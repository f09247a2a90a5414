package com.rennetix.common2.util;

public final class ByteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteUtil() {
	}

	public static char[] toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length, 0, "");
	}

	/**
	 * Lower-case hex of length bytes from offset, with the separator between bytes and a line
	 * break after every bytesPerLine bytes (0: one line).
	 */
	public static char[] toHexString(byte[] bytes, int offset, int length, int bytesPerLine, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				sb.append(bytesPerLine > 0 && i % bytesPerLine == 0 ? "\n" : separator);
			}
			int b = bytes[offset + i] & 0xff;
			sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]);
		}
		return sb.toString().toCharArray();
	}
}
