/*
 * Two usage kinds: encryption (Crypto) and signing (Sign).
 */
package com.rennetix.common2.security;

public enum SecurityUsage{
	Crypto,
	Sign
}
