package com.renvalor.util;

public class StringParserUtil {

	/**
	 * What follows the count-th delimiter from the end: ploughFromLast("a/b/c.txt", "/", 1) is "c.txt".
	 */
	public static String ploughFromLast(String s, String delimiter, int count) {
		int index = s.length();
		for (int i = 0; i < count; i++) {
			// Searching from index - 1 skips the delimiter found in the previous round, so each
			// pass moves one delimiter further left.
			index = s.lastIndexOf(delimiter, index - 1);
			if (index < 0) {
				// With fewer than count delimiters the whole string comes back.
				return s;
			}
		}
		return s.substring(index + delimiter.length());
	}

	/**
	 * What stands before the last delimiter: ploughBeforeLastIndex("jo@mail.example", "@", 1) is "jo".
	 */
	public static String ploughBeforeLastIndex(String s, String delimiter, int delimiterLength) {
		int index = s.lastIndexOf(delimiter);
		if (index < 0) {
			return s;
		}
		return s.substring(0, index);
	}
}
