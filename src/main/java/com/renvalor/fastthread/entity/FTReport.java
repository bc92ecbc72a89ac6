/*
 * Mutable bean for one ft_report row. It holds the uploaded file's name and path, the kind of
 * artefact analysed, the analysis outcome, counts from the analysis, the origin, timestamps, an
 * active flag and tags. Every field starts at its Java default until a setter fills it.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.entity.ReportStatus;

import java.sql.Timestamp;

/**
 * A fastThread report record (table ft_report).
 */
public class FTReport {

	private int id;
	private int userId;
	private String oFileName;
	private String filePath;
	/**
	 * The value is stored by enum name in ft_report.report_type and is null until set.
	 */
	private ReportType reportType;
	/**
	 * ReportStatus.fromCode turns a stored code back into this value. It trims, ignores case and
	 * returns null for a null or unknown code.
	 */
	private ReportStatus status;
	/**
	 * These counts default to 0, so an unset count reads the same as zero.
	 */
	private int problems;
	private int threadDumps;
	private int threadCount;
	private int threadGroups;
	private String origin;
	/**
	 * Both timestamps are null until set.
	 */
	private Timestamp lastUpdated;
	private Timestamp uploadedDate;
	/**
	 * Defaults to false until set.
	 */
	private boolean reportActive;
	/**
	 * All tags live in one string. The class itself neither splits nor checks them.
	 */
	private String tags;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getoFileName() {
		return oFileName;
	}

	public void setoFileName(String oFileName) {
		this.oFileName = oFileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public void setStatus(ReportStatus status) {
		this.status = status;
	}

	public int getProblems() {
		return problems;
	}

	public void setProblems(int problems) {
		this.problems = problems;
	}

	public int getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(int threadDumps) {
		this.threadDumps = threadDumps;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getThreadGroups() {
		return threadGroups;
	}

	public void setThreadGroups(int threadGroups) {
		this.threadGroups = threadGroups;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Timestamp getUploadedDate() {
		return uploadedDate;
	}

	public void setUploadedDate(Timestamp uploadedDate) {
		this.uploadedDate = uploadedDate;
	}

	public boolean isReportActive() {
		return reportActive;
	}

	public void setReportActive(boolean reportActive) {
		this.reportActive = reportActive;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
