package com.renvalor.util;

public class BytesFormatterHack {

	private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

	/**
	 * A byte count in the largest unit that keeps it at 1 or more, e.g. "1.50 GB".
	 */
	public static String toStringInputInBytes(long bytes) {
		double size = bytes;
		int unit = 0;
		// Stops at TB. 1536 gives "1.50 KB", 1023 gives "1023 bytes", and negative counts stay in
		// bytes.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size = size / 1024;
			unit++;
		}
		return (unit == 0) ? bytes + " " + UNITS[0] : String.format("%.2f %s", size, UNITS[unit]);
	}
}
