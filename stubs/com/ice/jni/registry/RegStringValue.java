/*
 * Stand-in for the ICE JNI Registry API's string value (see Registry).
 */
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {

	private final String data;

	public RegStringValue(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
