/*
 * Stand-in for the ICE JNI Registry API's key (see Registry): a key with no values.
 */
package com.ice.jni.registry;

public class RegistryKey {

	/** Returns null: a key of this stand-in holds no values. */
	public RegistryValue getValue(String valueName) {
		return null;
	}
}
