/*
 * Holds what a signature check pulled from a request: signed and plain messages, form id, hkid,
 * addresses, certificate and the form parameters decoded from the signed parameter string.
 * Parameters are kept twice: an ordered array of name/value pairs that keeps repeated names, and a
 * map in which a later pair with the same name overwrites an earlier one. Typed getters convert a
 * value by calling the target class's static valueOf(String) by reflection, giving null when that
 * fails.
 */
package com.rennetix.common2.security;

import com.rennetix.common2.security.cert.CertUtil;
import com.rennetix.common2.security.keystore.KeyStoreType;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structure to store form parameters from request
 */
public class SignatureValidateResult {

	/**
	 * Name/value pairs in the order given; each inner array holds the name at 0 and the value at
	 * 1, and the value may be null.
	 */
	private String[][] arr;

	private Map<String, String> map = new HashMap<String, String>();

	private String signedMessage = null;

	private String formId = null;

	private String plainMessage = null;

	private String hkid = null;

	private String proxyIp = null;

	private String clientIp = null;

	private String parameterString = null;

	private String certificateInfo = null;
	
	private Certificate certificate = null;

	private String certificateString = null;
	
	private KeyStoreType keystoreType;

	protected SignatureValidateResult() {

	}

	protected SignatureValidateResult(String[][] arr) {
		setParameterArray(arr);
	}

	protected void setParameterArray(String[][] arr) {

		// A null array becomes empty so length and getParameterValues still work; the map is left
		// as it was.
		if (arr == null) {
			this.arr = new String[0][0];
			return;
		} else {
			this.arr = arr;
		}

		int count = arr.length;

		for (int i = 0; i < count; i++) {
			String[] pair = arr[i];
			// Duplicate names: the last pair wins in the map, e.g. a=1&a=2 makes getParameter("a")
			// return "2" while getParameterValues("a") returns both.
			map.put(pair[0], pair[1]);
		}

	}

	public String getParameter(String key) {
		return map.get(key);
	}

	public Integer getParameterAsInteger(String key) {
		return (Integer) valueOf(getParameter(key), Integer.class);
	}

	public Long getParameterAsLong(String key) {
		return (Long) valueOf(getParameter(key), Long.class);
	}

	public Short getParameterAsShort(String key) {
		return (Short) valueOf(getParameter(key), Short.class);
	}

	public Byte getParameterAsByte(String key) {
		return (Byte) valueOf(getParameter(key), Byte.class);
	}

	public Double getParameterAsDouble(String key) {
		return (Double) valueOf(getParameter(key), Double.class);
	}

	public Float getParameterAsFloat(String key) {
		return (Float) valueOf(getParameter(key), Float.class);
	}

	/**
	 * Date here is java.sql.Date, whose valueOf accepts only the year-month-day form; other text
	 * fails and yields null.
	 */
	public Date getParameterAsDate(String key) {
		return (Date) valueOf(getParameter(key), Date.class);
	}

	public Set getParameterNames() {
		return map.keySet();
	}

	/**
	 * Scans the pair array rather than the map, so every value given for the name comes back in
	 * order; a null key or an absent name gives an empty array.
	 */
	public String[] getParameterValues(String key) {

		String[] result = new String[0];

		if (key == null) {
			return result;
		}

		List<String> list = new ArrayList<String>();

		int count = arr.length;

		for (int i = 0; i < count; i++) {
			String[] pair = arr[i];
			if (pair[0].equals(key)) {
				list.add(pair[1]);
			}
		}

		return list.toArray(result);
	}

	public Integer[] getParameterValuesAsInteger(String key) {
		return (Integer[]) getParameterValues(key, Integer.class);
	}

	public Long[] getParameterValuesAsLong(String key) {
		return (Long[]) getParameterValues(key, Long.class);
	}

	public Short[] getParameterValuesAsShort(String key) {
		return (Short[]) getParameterValues(key, Short.class);
	}

	public Byte[] getParameterValuesAsByte(String key) {
		return (Byte[]) getParameterValues(key, Byte.class);
	}

	public Double[] getParameterValuesAsDouble(String key) {
		return (Double[]) getParameterValues(key, Double.class);
	}

	public Float[] getParameterValuesAsFloat(String key) {
		return (Float[]) getParameterValues(key, Float.class);
	}

	public Date[] getParameterValuesAsDate(String key) {
		return (Date[]) getParameterValues(key, Date.class);
	}

	public Object[] getParameterValues(String key, Class type) {
		String[] values = getParameterValues(key);
		// Array.newInstance creates an array whose runtime type is type[], so the casts in the
		// typed wrappers above succeed; an element that cannot be converted is left null.
		Object[] result = (Object[]) Array.newInstance(type, values.length);

		if (key == null) {
			return result;
		}

		int count = values.length;

		for (int i = 0; i < count; i++) {
			result[i] = valueOf(values[i], type);
		}

		return result;
	}

	public Map getParameterMap() {
		return map;
	}

	public int length() {
		return arr.length;
	}

	/**
	 * Returns the raw pair at that position; index must lie in 0..length()-1 or
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public String[] getParameter(int index) {
		return arr[index];
	}

	/**
	 * A null value, text that does not parse, or a class without such a method makes the
	 * reflective call fail; the error is printed and null returned.
	 */
	private static Object valueOf(String value, Class type) {
		try {
			Method method = type.getMethod("valueOf", String.class);
			return method.invoke(null, value);
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}

	}

	public Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Also stores the certificate's encoded string via CertUtil.encode, overwriting any string set
	 * earlier; a null certificate or an encoding failure leaves certificateString unchanged.
	 */
	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
		if(null!=certificate){
			try {
				this.certificateString = CertUtil.encode(certificate);
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getHkid() {
		return hkid;
	}

	public void setHkid(String hkid) {
		this.hkid = hkid;
	}

	public String getParameterString() {
		return parameterString;
	}

	public void setParameterString(String parameterString) {
		this.parameterString = parameterString;
	}

	public String getPlainMessage() {
		return plainMessage;
	}

	public void setPlainMessage(String plainMessage) {
		this.plainMessage = plainMessage;
	}

	public String getProxyIp() {
		return proxyIp;
	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public String getSignedMessage() {
		return signedMessage;
	}

	public void setSignedMessage(String signedMessage) {
		this.signedMessage = signedMessage;
	}

	public String getCertificateInfo() {
		return certificateInfo;
	}

	public void setCertificateInfo(String certificateInfo) {
		this.certificateInfo = certificateInfo;
	}

	public String getCertificateString() {
		return certificateString;
	}

	public void setCertificateString(String certificateString) {
		this.certificateString = certificateString;
	}

	public KeyStoreType getKeyStoreType() {
		return keystoreType;
	}

	public void setKeyStoreType(KeyStoreType keystoreType) {
		this.keystoreType = keystoreType;
	}		
}
