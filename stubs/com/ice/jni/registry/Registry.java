/*
 * Stand-in for the ICE JNI Registry API (com.ice.jni.registry), which reads the Windows registry
 * through a native library. These machines have no Windows registry: this plain stand-in holds no
 * keys, so every look-up finds nothing. Only the members that SmartCardKeyStoreLoader calls.
 */
package com.ice.jni.registry;

public class Registry {

	public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey();

	/** Returns null: there is no such subkey on a host without a registry. */
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) {
		return null;
	}
}
