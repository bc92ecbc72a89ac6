package com.renvalor.framework.acl;

import java.util.UUID;

public class KeyGenerator {

	/**
	 * A new random API key.
	 */
	public static String generateKey() {
		// Random UUID text, 36 characters with hyphens, from a cryptographically strong generator.
		return UUID.randomUUID().toString();
	}
}
