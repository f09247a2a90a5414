/*
 * Stand-in for the ICE JNI Registry API's value (see Registry).
 */
package com.ice.jni.registry;

public abstract class RegistryValue {
}
