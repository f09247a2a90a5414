package com.rennetix.common2.util;

import com.rennetix.common2.security.SignUtil;

import java.security.MessageDigest;
import java.security.PrivateKey;

/**
 * HkidUtility class
 *
 */
@SuppressWarnings("all")
public final class HkidUtil {

    private HkidUtil() {
    }

    /**
     * Check Validation of hkid format
     *
     */
    public static boolean check( String hkid ) {
	if ( hkid == null ) {
	    return false;
	}
	hkid = hkid.trim();
	if ( hkid.length() < 8 || hkid.length() > 9 ) {
	    return false;
	}

	if ( hkid.length() == 8 ) {
	    // An 8-char id gets a leading space, so index 0 is always the optional letter and index 1
	    // the required one.
	    hkid = " " + hkid;
	}

	String hkidNumber = hkid.substring(0, hkid.length() - 1);
	String hkidCheckDigit = hkid.substring(hkid.length() - 1);
	char[] hkidNumberCharArr = hkidNumber.toCharArray();

	for (int i = 0; i < hkidNumberCharArr.length; i++) {
	    int charCode = hkidNumberCharArr[i];
	    switch ( i ) {
		// A non-space first char falls through to case 1 and must also be A~Z.
		case 0: // first digit is space or A~Z
		    if ( charCode == ' ' ) {
			break;
		    }
		case 1: // second digit is A~Z
		    if ( charCode < 'A' || charCode > 'Z' ) {
			return false;
		    }
		    break;
		default: // rest digits are 0~9 
		    if ( charCode < '0' || charCode > '9' ) {
			return false;
		    }
		    break;
	    }
	}
	//check digit must be 0~9 or A
	// 0, 48, A, 65
	int charCode = hkidCheckDigit.charAt(0);
	if ( charCode < '0' || (charCode > '9' && charCode != 'A') ) {
	    return false;
	}
	return true;
    }

    /**
     * Call when sign with Hkid, generate certain pattern HKID.
     */
    public static String encodeHKID( PrivateKey key, String hkid ) {

	String encodedId = "";
	try {
	    // Upper-casing first makes ids that differ only in letter case give the same result.
	    byte[] signature = SignUtil.sign(hkid.toUpperCase().getBytes("utf-8"), key);

	    MessageDigest digest = MessageDigest.getInstance("SHA-1");
	    // A SHA-1 digest is 20 bytes, so the result is always 28 Base64 characters ending in one
	    // '='.
	    encodedId = new String(
		    BASE64Codec.encode(
			    digest.digest(signature)), "utf-8");
	}
	catch (Exception e) {
	    throw new RuntimeException("Encode HKID fail : "+e.getMessage(), e);
	}

	return encodedId;
    }

}
