/*
 * Checks a signed form submission. Both entry points read the same underscore-prefixed fields,
 * from a servlet request or from a parameter map, copy them into a SignatureValidateResult and
 * decode the parameter string into name/value pairs. They then decode the client certificate,
 * validate it with CertificateValidator against the given or default SecurityVerifyParameters, and
 * verify the Base64 signature over the plain message followed by the parameter string. A failed
 * check ends in a SecurityException, some with an error code set; on success the filled result is
 * returned.
 */
package com.rennetix.common2.security;

import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.util.BASE64Codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class SignatureValidator {
	
	private SignatureValidator() {
		// enforce to use static methods
	}

	/**
	 * Verify the signature sending from client side when invoking form submission (using the default configuration) 
	 * @param request
	 * @return
	 * @throws SecurityException
	 */
	public static SignatureValidateResult verifyRequest(
			HttpServletRequest request) throws SecurityException {
		// getDefault runs on each call, so every check sees freshly loaded CRLs and the current
		// time as check date.
		return verifyRequest(request,SecurityVerifyParameters.getDefault());
	}
	
	/**
	 * Verify the signature sending from client side when invoking form submission.
	 * @param request
	 * @param params
	 * @return
	 * @throws SecurityException
	 */
	public static SignatureValidateResult verifyRequest(
			HttpServletRequest request, SecurityVerifyParameters params) throws SecurityException {
		
		SignatureValidateResult result = new SignatureValidateResult();
		
		String signedMessage = request.getParameter("_signedmessage");
		String formId = request.getParameter("_formId");
		String plainMessage = request.getParameter("_plainmessage");
		String parameterString = request.getParameter("_params");
		String hkid = request.getParameter("_hkid");
		// getRemoteAddr gives the address of the peer that sent the request, which is the nearest
		// proxy when one sits in front; the client address is left empty.
		String proxyIp = request.getRemoteAddr();
		String encodedCertificate = request.getParameter("_certificate");
		
		String hashAlgorithm = request.getParameter("_hashAlgorithm");
		String clientIp = "";
		
		result.setSignedMessage(signedMessage);
		result.setFormId(formId);
		result.setPlainMessage(plainMessage);
		result.setHkid(hkid);
		result.setProxyIp(proxyIp);
		result.setClientIp(clientIp);
		result.setParameterString(parameterString);
		
		String[][] parameterValues = SignatureValidator.analysis(parameterString);
		
		result.setParameterArray(parameterValues);
		
		
		try {
			X509Certificate certificate = CertUtil.decode(encodedCertificate);
			result.setCertificate(certificate);
			
			// Runs before any signature work, so a certificate the parameters reject stops the
			// request first.
			CertificateValidator.validateCert(certificate, params);
			
			byte[] signature = BASE64Codec.decode(signedMessage.getBytes("utf-8"));
			// SHA-1 is always the digest and the certificate's key type picks the rest, e.g. an
			// RSA certificate gives SHA1withRSA.
			String signingAlgorithm = "SHA1with" + certificate.getPublicKey().getAlgorithm();
			
			Signature verifier = Signature.getInstance(signingAlgorithm);
			// Initialising from the certificate makes Signature reject, with InvalidKeyException,
			// a certificate whose critical key usage extension forbids signing.
			verifier.initVerify(certificate);
			// The signed bytes are the UTF-8 form of the plain message directly followed by the
			// raw parameter string, with no separator; e.g. plain "ok" and params "a=1" give
			// "oka=1". Concatenation turns a null part into the text null.
			String signCon = plainMessage + parameterString;
			verifier.update(signCon.getBytes("utf-8"));
			
			
			if (!verifier.verify(signature)) {
				SecurityException se = new SecurityException("Invalid signature!");
				se.setErrorCode(SecurityErrorCode.INVALID_SIGNATURE);
				// INVALID_SIGNATURE lets callers tell a bad signature apart from other failures,
				// which keep the UNKNOWN code or get INVALID_KEY.
				throw se;
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new SecurityException("NoSuchAlgorithmException", e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			SecurityException se = new SecurityException("InvalidKeyException", e);
			se.setErrorCode(SecurityErrorCode.INVALID_KEY);
			throw se;
		} catch (SignatureException e) {
			e.printStackTrace();
			throw new SecurityException("SignatureException", e);
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new SecurityException("CertificateException", e);
		}

		return result;
	}
	
	
	/**
	 * Same check for a request given as a parameter map, such as one from
	 * ServletRequest.getParameterMap, using the default parameters.
	 */
	public static SignatureValidateResult verifyRequestMap(Map<String, String[]> requestMap) throws SecurityException {
		return SignatureValidator.verifyRequestMap(requestMap,SecurityVerifyParameters.getDefault());
	}
	
	public static SignatureValidateResult verifyRequestMap(Map<String, String[]> request, SecurityVerifyParameters params) throws SecurityException{
		Map<String, Object> requestMap = SignatureValidator.readRequestMap(request);
		SignatureValidateResult result = new SignatureValidateResult();
		
		String signedMessage = (String) requestMap.get("_signedmessage");
		String formId = (String) requestMap.get("_formId");
		String plainMessage = (String) requestMap.get("_plainmessage");
		String parameterString = (String) requestMap.get("_params");
		String hkid = (String) requestMap.get("_hkid");
		// A bare map carries no connection, so both addresses are left empty.
		String proxyIp = "";
		String encodedCertificate = (String) requestMap.get("_certificate");
		
		String hashAlgorithm = (String) requestMap.get("_hashAlgorithm");
		String clientIp = "";
		
		result.setSignedMessage(signedMessage);
		result.setFormId(formId);
		result.setPlainMessage(plainMessage);
		result.setHkid(hkid);
		result.setProxyIp(proxyIp);
		result.setClientIp(clientIp);
		result.setParameterString(parameterString);
		
		String[][] parameterValues = SignatureValidator.analysis(parameterString);
		
		result.setParameterArray(parameterValues);
		
		
		try {
			X509Certificate certificate = CertUtil.decode(encodedCertificate);
			result.setCertificate(certificate);
			
			CertificateValidator.validateCert(certificate, params);
			
			byte[] signature = BASE64Codec.decode(signedMessage.getBytes("utf-8"));
			String signingAlgorithm = "SHA1with" + certificate.getPublicKey().getAlgorithm();
			
			Signature verifier = Signature.getInstance(signingAlgorithm);
			verifier.initVerify(certificate);
			String signCon = plainMessage + parameterString;
			verifier.update(signCon.getBytes("utf-8"));
			
			
			if (!verifier.verify(signature)) {
				SecurityException se = new SecurityException("Invalid signature!");
				se.setErrorCode(SecurityErrorCode.INVALID_SIGNATURE);
				throw se;
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new SecurityException("NoSuchAlgorithmException", e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			SecurityException se = new SecurityException("InvalidKeyException", e);
			se.setErrorCode(SecurityErrorCode.INVALID_KEY);
			throw se;
		} catch (SignatureException e) {
			e.printStackTrace();
			throw new SecurityException("SignatureException", e);
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new SecurityException("CertificateException", e);
		}

		return result;
		
	}
	
	/**
	 * Flattens the map: a key with exactly one value maps to that String, while any other count
	 * keeps the String[] as is, so a reader must check the type.
	 */
	private static  Map<String,Object> readRequestMap(Map<String, String[]> requestMap) {
		Map<String,Object> map = new HashMap<String,Object>();
		
		Set<String> set = requestMap.keySet();
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			String key =  it.next();
			String[] values = requestMap.get(key);
			if(values.length == 1) {
				map.put(key, values[0]);
			} else {
				map.put(key, values);
			}
		}
		return map;
	}

	/**
	 * Splits a query string on &, cuts each piece at its first = and URL-decodes name and value as
	 * UTF-8; e.g. "a=1&b=x%20y&c" gives {a,1}, {b,x y}, {c,null}. An empty string gives no pairs.
	 */
	private static String[][] analysis(String queryString) {
		String[][] result = new String[0][0];
		List<String[]> list = new ArrayList<String[]>();
		if("".equals(queryString)) {
			return list.toArray(result);
		}
		String[] params = queryString.split("&");
		for (int i = 0; i < params.length; i++) {
			try {
				String s = params[i];
				// Only the first = splits, so a value may itself contain =: "k=a=b" gives name k
				// and value a=b.
				int index = s.indexOf("=");
				String name = "";
				String value = "";
				if (index != -1) {
					name = s.substring(0, index);
					value = s.substring(index + 1);
				} else {
					name = s;
					// A piece with no = keeps a null value, unlike "k=", which gives an empty
					// value.
					value = null;
				}
				String[] pair = { URLDecoder.decode(name, "utf8"),
						value == null ? null : URLDecoder.decode(value, "utf8") };
				list.add(pair);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			
		}
		
		
		return list.toArray(result);
	}
}
