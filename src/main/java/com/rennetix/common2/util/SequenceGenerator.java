/*
 * Hands out increasing ints from 1, one per call, synchronized so concurrent callers never get the
 * same number from one instance.
 */
package com.rennetix.common2.util;

public class SequenceGenerator {

	private int current = 1;

	public final synchronized int next() {
		return current++;
	}

	private static SequenceGenerator globalInstance = new SequenceGenerator();

	public static SequenceGenerator getGlobalInstance() {
		return globalInstance;
	}

}
