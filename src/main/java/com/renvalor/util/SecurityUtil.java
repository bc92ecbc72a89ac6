package com.renvalor.util;

import java.util.regex.Pattern;

public class SecurityUtil {

	/**
	 * Markup and script that a name, e-mail id, password or phone number never needs.
	 */
	private static final Pattern UNSAFE_INPUT = Pattern.compile("[<>]|javascript:", Pattern.CASE_INSENSITIVE);

	/**
	 * False for null, and for any '<', '>' or "javascript:" in any letter case; all other text
	 * passes.
	 */
	public static boolean isSecureInput(String input) {
		return input != null && !UNSAFE_INPUT.matcher(input).find();
	}
}
