package com.rennetix.common2.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 codec.
 */
@SuppressWarnings("all")
public final class BASE64Codec {

    private BASE64Codec() {
    }

    /**
     * BASE64 encoding of the utf-8 bytes of the string.
     */
    public static String encode(String data) {
	String base64 = null;
	try {
	    byte[] bytes = data.getBytes("utf-8");
	    base64 = new String(BASE64Codec.encode(bytes), "utf-8");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	    throw new RuntimeException("Unsupported encoding error : " + e.getMessage(), e);
	}
	return base64;
    }

    /**
     * BASE64 decoding. <br>
     * 1. line breaks (\r \n) in the input are skipped <br>
     * 2. the decoded bytes are read as utf-8; use decodeByDefaultCharset
     * for data in the default charset. <br>
     * 3. input that is not BASE64 gives null.
     */
    public static String decode(String data) {
	String plain = null;
	try {
	    byte[] bytes = BASE64Codec.decode(data.getBytes("utf-8"));
	    plain = bytes == null ? null : new String(bytes, "utf-8");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	    throw new RuntimeException("Unsupported encoding error : " + e.getMessage(), e);
	}
	return plain;
    }

    /**
     * decode by default charset. beware the string encoding is applied
     * after decoding.
     */
    public static String decodeByDefaultCharset(String data) {
	// Both getBytes and new String use the platform charset, whereas decode(String) uses utf-8 for
	// both.
	byte[] bytes = BASE64Codec.decode(data.getBytes());
	return bytes == null ? null : new String(bytes);
    }

    private static final byte[] ALPHABET
	    = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();

    private static final int THIRD_TO_FOURTH_BITS_MASK = 0x30;
    private static final int THIRD_TO_SIXTH_BITS_MASK = 0x3C;
    private static final int FIRST_2_BITS_MASK = 0xC0;
    private static final int FIRST_4_BITS_MASK = 0xF0;
    private static final int FIRST_6_BITS_MASK = 0xFC;
    private static final int LAST_2_BITS_MASK = 0x3;
    private static final int LAST_4_BITS_MASK = 0xF;
    private static final int LAST_6_BITS_MASK = 0x3F;

    /**
     * encode base64 in byte
     */
    public static byte[] encode(byte[] data) {
	// bytes left over after the full 3-byte groups
	int remainder = data.length % 3;
	// Every started 3-byte group gives 4 chars. For example, 5 bytes give (1 + 1) * 4 = 8.
	int outLength = (data.length / 3 + (remainder != 0 ? 1 : 0)) * 4;
	byte[] outBytes = new byte[outLength];

	int i = 0;
	int outIndex = 0;

	for (i = 0; i < data.length - remainder; i = i + 3) {
	    // Bytes are signed, so shifts widen with sign bits. Each mask keeps only the bits of that
	    // 6-bit index.
	    outBytes[outIndex++] = ALPHABET[(data[i] >>> 2) & LAST_6_BITS_MASK];
	    outBytes[outIndex++] = ALPHABET[((data[i] << 4) & THIRD_TO_FOURTH_BITS_MASK) | ((data[i + 1] >>> 4) & LAST_4_BITS_MASK)];
	    outBytes[outIndex++] = ALPHABET[((data[i + 1] << 2) & THIRD_TO_SIXTH_BITS_MASK) | ((data[i + 2] >>> 6) & LAST_2_BITS_MASK)];
	    outBytes[outIndex++] = ALPHABET[data[i + 2] & LAST_6_BITS_MASK];
	}

	switch (remainder) {
	    case 1:
		// With one byte left, two chars are written here and the loop below adds "==".
		outBytes[outIndex++] = ALPHABET[(data[i] >>> 2) & LAST_6_BITS_MASK];
		outBytes[outIndex++] = ALPHABET[(data[i] << 4) & THIRD_TO_FOURTH_BITS_MASK];
		break;
	    case 2:
		// With two bytes left, three chars are written here and one '=' follows.
		outBytes[outIndex++] = ALPHABET[(data[i] >>> 2) & LAST_6_BITS_MASK];
		outBytes[outIndex++] = ALPHABET[((data[i] << 4) & THIRD_TO_FOURTH_BITS_MASK) | ((data[i + 1] >>> 4) & LAST_4_BITS_MASK)];
		outBytes[outIndex++] = ALPHABET[(data[i + 1] << 2) & THIRD_TO_SIXTH_BITS_MASK];
		break;
	}
	// pad with '='
	while (outIndex < outBytes.length) {
	    outBytes[outIndex++] = (byte) '=';
	}

	return outBytes;
    }

    static private byte[] codes = new byte[128];

    static {
	for (int i = 0; i < 128; i++) {
	    codes[i] = -1;
	}
	for (int i = 0; i < ALPHABET.length; i++) {
	    // '=' is the last alphabet entry, so its code is 64. Every other byte below 128 stays -1.
	    codes[ALPHABET[i]] = (byte) i;
	}
    }

    /**
     * decode base64 bytes. line breaks (\r \n) are skipped; any other
     * invalid byte, or a length not a multiple of 4, returns null.
     */
    public static byte[] decode(byte[] inData) {
	int byteCount = 0;
	int i;
	for (i = 0; i < inData.length; i++) {
	    // '=' is counted too, so correctly padded input passes the multiple-of-4 check below.
	    if (inData[i] >= 0 && codes[inData[i]] >= 0) {
		byteCount++;
	    } else if (inData[i] != (byte) '\n' && inData[i] != (byte) '\r') {
		return null;
	    }
	}
	if ((byteCount % 4) != 0) {
	    return null;
	}
	// Capacity is only an upper bound, because padding makes the output up to two bytes shorter.
	ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream(byteCount / 4 * 3);
	byte[] byteBuf = new byte[4];
	int bufFilledSize = 0;

	for (i = 0; i < inData.length; i++) {
	    byte byteValue = codes[inData[i]];
	    if (byteValue >= 0) {
		// 剪裁回來原本的b64 byte, padding '=' (index 64) becomes -1
		byteBuf[bufFilledSize++] = byteValue == 64 ? (byte) -1 : byteValue;
		if (bufFilledSize == 4) {
		    byteValue = (byte) (((byteBuf[0] << 2) & FIRST_6_BITS_MASK)
			    | ((byteBuf[1] >>> 4) & LAST_2_BITS_MASK));
		    byteOutStream.write(byteValue);

		    // A padded third or fourth char is -1 here. So a group ending in "==" yields one byte,
		    // and a group ending in "=" yields two.
		    if (byteBuf[2] >= 0) {
			byteValue = (byte) (((byteBuf[1] << 4) & FIRST_4_BITS_MASK)
				| ((byteBuf[2] >>> 2) & LAST_4_BITS_MASK));
			byteOutStream.write(byteValue);

			if (byteBuf[3] >= 0) {
			    byteValue = (byte) (((byteBuf[2] << 6) & FIRST_2_BITS_MASK)
				    | (byteBuf[3] & LAST_6_BITS_MASK));
			    byteOutStream.write(byteValue);
			}
		    }

		    // Resetting lets the next 4 alphabet chars form a new group, so line breaks anywhere
		    // in the input do not shift the grouping.
		    bufFilledSize = 0;
		}

	    }
	}

	return byteOutStream.toByteArray();
    }

}
