package com.renvalor.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RTUtil {

	/**
	 * The account that the regression tests sign up, use and delete.
	 */
	public static final String REGRESSION_TESTER_EMAIL = "regression-tester@testmail.example";

	/**
	 * Read-only, so callers all share this one list and cannot add, remove or replace its entries.
	 */
	private static final List<String> TEST_EMAIL_IDS = Collections.unmodifiableList(Arrays.asList(REGRESSION_TESTER_EMAIL));

	public static List<String> getTestEmailIds() {
		return TEST_EMAIL_IDS;
	}
}
