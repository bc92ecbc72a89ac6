package com.renvalor.common.entity;

/**
 * A row of api_access: a user's API key and how many calls it may make in its time period (hours).
 */
public class APIAccessData {
	/**
	 * Fields keep their Java defaults (0 or null) until set. APIAccessDAO fills all five from one
	 * row.
	 */
	private int userId;
	private String apiKey;
	/**
	 * The number of calls allowed within one timePeriod.
	 */
	private int maxCount;
	private int timePeriod;
	private String ipAddress;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(int timePeriod) {
		this.timePeriod = timePeriod;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
