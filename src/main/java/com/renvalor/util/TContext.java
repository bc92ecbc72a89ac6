package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the current thread. A thread whose context holds TEST = TRUE is a test run: e-mails are kept here, not sent.
 */
public class TContext {

	public static final String TEST = "test";

	/**
	 * Each thread gets its own map on first use, and a reused thread keeps its values until they
	 * are removed.
	 */
	private static final ThreadLocal<Map<String, Object>> s_context = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getTContext() {
		return s_context.get();
	}

	public static boolean isTest() {
		// Only Boolean.TRUE counts; a missing key or the string "true" is not a test run.
		return Boolean.TRUE.equals(getTContext().get(TEST));
	}
}
