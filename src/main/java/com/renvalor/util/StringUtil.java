package com.renvalor.util;

public class StringUtil {

	/**
	 * True when the string holds something other than blanks.
	 */
	public static boolean isValid(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static String removeLastChars(String s, int count) {
		// Null, or a string shorter than count, comes back unchanged; removeLastChars("abc", 3) is
		// "".
		if (s == null || s.length() < count) {
			return s;
		}
		return s.substring(0, s.length() - count);
	}
}
