/*
 * Unchecked exception for security failures carrying an integer error code, UNKNOWN by default,
 * and an error message kept apart from the standard message.
 */
package com.rennetix.common2.security;

public class SecurityException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String errorMsg = "";

	private int errorCode = SecurityErrorCode.UNKNOWN;

	/**
	 * Only the constructors taking a Throwable set this, so getUnderlyingException returns null
	 * after the other two.
	 */
	private Throwable cause;

	public SecurityException() {

	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
		this.cause = cause;
	}

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(Throwable cause) {
		super(cause);
		this.cause = cause;
	}

	public Throwable getUnderlyingException() {
		return cause;
	}

	public void setErrorMsg(String msg) {
		errorMsg = msg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
