package com.renvalor.diamondgc.entity;

/**
 * The kind of artefact that a report analyses; stored by name (ft_report.report_type).
 */
public enum ReportType {
	/**
	 * Rows hold these names, so renaming a constant breaks stored reports.
	 */
	GC_LOG, THREAD_DUMP, HEAP_DUMP
}
