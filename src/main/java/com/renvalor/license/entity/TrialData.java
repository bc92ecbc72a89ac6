/*
 * Holds one trial row's values in mutable fields, each with a getter and setter, and no checks or
 * logic of its own.
 */
package com.renvalor.license.entity;

import java.sql.Timestamp;

/**
 * A trial licence given to a user (table trial).
 */
public class TrialData {

	/**
	 * The int ids and counts are primitives, so an unset one reads as 0 rather than null, while
	 * the String and Timestamp fields read as null until set.
	 */
	private int trialId;
	private int userId;
	private String product;
	private String licenseS3Path;
	private int downloadCount;
	/**
	 * A java.sql.Timestamp, so it keeps sub-millisecond precision when read from or written to a
	 * JDBC timestamp column.
	 */
	private Timestamp trialStart;
	private int duration;
	private String ip;
	private String apiKey;
	private String country;
	private String jobTitle;

	public int getTrialId() {
		return trialId;
	}

	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getLicenseS3Path() {
		return licenseS3Path;
	}

	public void setLicenseS3Path(String licenseS3Path) {
		this.licenseS3Path = licenseS3Path;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public Timestamp getTrialStart() {
		return trialStart;
	}

	public void setTrialStart(Timestamp trialStart) {
		this.trialStart = trialStart;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Named getIP/setIP rather than getIp, so JavaBeans introspection reports the property as
	 * "IP", not as the field name "ip".
	 */
	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}
}
