package com.renvalor.entity;

import com.renvalor.util.StringUtil;

/**
 * Tells whether a detected charset name can be used here, i.e. the JVM knows it and can decode with it. Detectors may
 * answer names that no decoder has (e.g. Tika's "IBM424_rtl").
 */
public class Charset {

	/**
	 * Null or invalid names give false. Illegal names make isSupported throw, and that is caught
	 * as false too.
	 */
	public static boolean isValidCharset(String charset) {
		if (!StringUtil.isValid(charset)) {
			return Boolean.FALSE;
		}
		try {
			return java.nio.charset.Charset.isSupported(charset);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
}
