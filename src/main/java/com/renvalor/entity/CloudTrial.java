package com.renvalor.entity;

import java.util.Date;

public class CloudTrial {
	
	/**
	 * Holds one trial record linking a user to an app, with its last update time.
	 */
	private int cloudTrialId;	
	private int userId;
	private String app;
	private Date lastUpdatedDate;
		
	/**
	 * Stores the given Date reference itself, so later changes to that object show through
	 * getLastUpdatedDate.
	 */
	public CloudTrial(int cloudTrialId, int userId, String app, Date lastUpdatedDate) {
		this.cloudTrialId = cloudTrialId;
		this.userId = userId;
		this.app = app;
		this.lastUpdatedDate = lastUpdatedDate;
	}
	
	/**
	 * Leaves both ids at 0 and the app and date null until the setters are called.
	 */
	public CloudTrial() {
		
	}
	
	public int getCloudTrialId() {
		return cloudTrialId;
	}	
	
	public void setCloudTrialId(int cloudTrialId) {
		this.cloudTrialId = cloudTrialId;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getApp() {
		return app;
	}
	
	public void setApp(String app) {
		this.app = app;
	}
	
	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}
	
	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.lastUpdatedDate = lastUpdatedDate;
	}

}
