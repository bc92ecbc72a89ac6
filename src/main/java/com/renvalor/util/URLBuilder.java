/*
 * Tells whether a host string is a loopback name, by literal comparison.
 */
package com.renvalor.util;

public class URLBuilder {

	public static boolean isLocalHost(String host) {
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "0:0:0:0:0:0:0:1".equals(host) || "::1".equals(host);
	}
}
