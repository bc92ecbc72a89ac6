package com.renvalor.util;

/**
 * Where the files are kept: on the local disk, in S3 or in Google Cloud Storage.
 */
public enum Storage {
	LOCAL_DISK, S3, GCS;

	/**
	 * The storage of that name, in any case, with '-' or ' ' for '_'; null when it names none.
	 */
	public static Storage lineantValueOf(String name) {
		if (!StringUtil.isValid(name)) {
			return null;
		}
		try {
			// Case, '-' and ' ' are normalised, so "local-disk" and " Local Disk " both give
			// LOCAL_DISK; unknown names give null.
			return Storage.valueOf(name.trim().toUpperCase().replace('-', '_').replace(' ', '_'));
		} catch (Exception e) {
			return null;
		}
	}
}
