/*
 * Base64 and MD5 helpers over UTF-8 text; isBase64 checks only the shape, while base64Decode
 * throws on malformed input.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

public class CodecUtil {

	/**
	 * Groups of four Base64 characters, optionally ending in a padded group: "QUJD" and "QUI="
	 * match, "QUJ" does not.
	 */
	private static final Pattern BASE64 = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

	public static boolean isBase64(String s) {
		return StringUtil.isValid(s) && BASE64.matcher(s).matches();
	}

	public static String base64Encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decode(String s) {
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/**
	 * The MD5 digest of the text as 32 lower-case hex digits.
	 */
	public static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps each byte's leading zero, so 16 bytes give 32 digits, and -1 prints
				// as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
