package com.normenix.util;

public class ByteHex {

	/**
	 * Hex digits to bytes, two digits a byte.
	 */
	public static byte[] convert(String hex) {
		String digits = hex.trim();
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// For example "ab01" gives {-85, 1}, since 0xAB is 171, which wraps to -85 as a byte.
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
