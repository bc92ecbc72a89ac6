package com.renvalor.util;

import com.renvalor.util.log.LogSanitizer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionUtil {

	/**
	 * Text between single quotes, with the quotes excluded; an escaped quote inside a value is not
	 * recognised.
	 */
	private static final Pattern QUOTED_VALUE = Pattern.compile("'([^']*)'");

	/**
	 * The exception with its whole stack trace.
	 */
	public static String getDetails(Throwable e) {
		if (e == null) {
			return "null";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The exception class and message with the frame that threw it.
	 */
	public static String getBriefDetails(Throwable e) {
		if (e == null) {
			return "null";
		}
		StackTraceElement[] trace = e.getStackTrace();
		// The trace can be empty when the JVM omits stack traces; then only the class and message
		// are given.
		return (trace.length > 0) ? e.toString() + " at " + trace[0] : e.toString();
	}

	/**
	 * Masks the quoted values (e-mail ids, names, keys) that database errors echo, when log masking is on.
	 */
	public static String dbLogSanitization(String message) {
		if (message == null || !LogSanitizer.isSanitized()) {
			return message;
		}
		Matcher matcher = QUOTED_VALUE.matcher(message);
		StringBuffer sanitized = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement keeps '$' or '\' in a masked value from being read as group
			// references.
			matcher.appendReplacement(sanitized, Matcher.quoteReplacement("'" + LogSanitizer.sanitize(matcher.group(1)) + "'"));
		}
		matcher.appendTail(sanitized);
		return sanitized.toString();
	}
}
