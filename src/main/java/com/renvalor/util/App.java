package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The products that this back end serves. The request's "app" parameter names one, else the -Dapp setting, else GCeasy.
 */
public enum App {
	GC_EASY, FAST_THREAD, HEAP_HERO, YCC, YC;

	public static final String APP = "app";

	public static App getApp(HttpServletRequest request) {
		// With a null request, only the system property and the default count.
		App app = (request != null) ? lineantValueOf(request.getParameter(APP)) : null;
		if (app == null) {
			app = lineantValueOf(System.getProperty(APP));
		}
		return (app != null) ? app : GC_EASY;
	}

	public static App lineantValueOf(String name) {
		if (!StringUtil.isValid(name)) {
			return null;
		}
		try {
			// Trimmed and upper-cased, so " gc_easy " matches, while "gceasy" (no underscore)
			// gives null.
			return App.valueOf(name.trim().toUpperCase());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The free analysis tools, as against the yCrash products.
	 */
	public static boolean isToolkitApp(App app) {
		return app == GC_EASY || app == FAST_THREAD || app == HEAP_HERO;
	}
}
