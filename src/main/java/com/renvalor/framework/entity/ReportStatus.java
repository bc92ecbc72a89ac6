package com.renvalor.framework.entity;

/**
 * The outcome of a report's analysis; stored as its code (ft_report.status, e.g. 'FAILED').
 */
public enum ReportStatus {
	SUCCESS, FAILED;

	/**
	 * Matching ignores case and surrounding spaces, so " failed " gives FAILED; a null or unknown
	 * code gives null.
	 */
	public static ReportStatus fromCode(String code) {
		if (code == null) {
			return null;
		}
		for (ReportStatus status : values()) {
			if (status.toString().equalsIgnoreCase(code.trim())) {
				return status;
			}
		}
		return null;
	}
}
