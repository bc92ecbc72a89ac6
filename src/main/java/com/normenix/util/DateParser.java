package com.normenix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

	private static final String[] FORMATS = {"yyyy-MM-dd", "dd-MMM-yyyy", "MM/dd/yyyy"};

	/**
	 * Reads a date written as yyyy-MM-dd, dd-MMM-yyyy or MM/dd/yyyy.
	 */
	public static Date toUtilDate(String date) {
		for (String format : FORMATS) {
			// SimpleDateFormat is not thread-safe, hence a new one per attempt. The English locale
			// makes MMM match names like "Jan".
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
			// Rejects impossible dates such as 2024-02-30 instead of rolling them into March.
			parser.setLenient(false);
			try {
				return parser.parse(date.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		// Reached only when none of the formats parses the text.
		throw new IllegalArgumentException("Unknown date format: " + date);
	}
}
