/*
 * Holds one organization's monitoring limits for one named application as a plain mutable bean.
 * Every limit is kept as a String, so nothing here checks that it is numeric, and any parsing into
 * numbers is left to callers. An instance is filled either through the no-argument constructor and
 * setters, or through one of the two field constructors, which differ only in whether
 * socketThreadsSize is set.
 */
package com.renvalor.entity;

public class YCThreshold {
	private int orgId;
	private String appName;
	/**
	 * Limit values are stored exactly as given, so null, blank or non-numeric text passes through
	 * unchanged.
	 */
	private String gcPauseTimeLimit;
	private String gcThroughputLimit;
	private String cpuPercentageLimit;
	private String memoryPercentageLimit;
	private String diskPercentageLimit;
	private String threadCpuPercentage;
	private String socketThreadsSize;
	/**
	 * Neither field constructor sets blockedThreadsSize, so it stays null until
	 * setBlockedThreadsSize is called.
	 */
	private String blockedThreadsSize;

	public String getBlockedThreadsSize() {
		return blockedThreadsSize;
	}

	public void setBlockedThreadsSize(String blockedThreadsSize) {
		this.blockedThreadsSize = blockedThreadsSize;
	}

	/**
	 * A flag carried along with the limits; nothing in this class reads it.
	 */
	private boolean genericError;

	/**
	 * Leaves every String field null, orgId at 0 and genericError false, so setters must supply
	 * each wanted value.
	 */
	public YCThreshold() {

	}

	/**
	 * Leaves both socketThreadsSize and blockedThreadsSize null.
	 */
	public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
			String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,
			String threadCpuPercentage, boolean genericError) {
		super();
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.threadCpuPercentage = threadCpuPercentage;
		this.genericError = genericError;
	}

	/**
	 * Same as the nine-argument form plus socketThreadsSize, which comes just before genericError;
	 * positional callers must keep that order, since swapping two String limits would compile
	 * without error.
	 */
	public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
			String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,
			String threadCpuPercentage, String socketThreadsSize, boolean genericError) {
		super();
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.threadCpuPercentage = threadCpuPercentage;
		this.genericError = genericError;
		this.socketThreadsSize = socketThreadsSize;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getGcPauseTimeLimit() {
		return gcPauseTimeLimit;
	}

	public void setGcPauseTimeLimit(String gcPauseTimeLimit) {
		this.gcPauseTimeLimit = gcPauseTimeLimit;
	}

	public String getGcThroughputLimit() {
		return gcThroughputLimit;
	}

	public void setGcThroughputLimit(String gcThroughputLimit) {
		this.gcThroughputLimit = gcThroughputLimit;
	}

	public String getCpuPercentageLimit() {
		return cpuPercentageLimit;
	}

	public void setCpuPercentageLimit(String cpuPercentageLimit) {
		this.cpuPercentageLimit = cpuPercentageLimit;
	}

	public String getMemoryPercentageLimit() {
		return memoryPercentageLimit;
	}

	public void setMemoryPercentageLimit(String memoryPercentageLimit) {
		this.memoryPercentageLimit = memoryPercentageLimit;
	}

	public String getDiskPercentageLimit() {
		return diskPercentageLimit;
	}

	public void setDiskPercentageLimit(String diskPercentageLimit) {
		this.diskPercentageLimit = diskPercentageLimit;
	}

	public boolean isGenericError() {
		return genericError;
	}

	public void setGenericError(boolean genericError) {
		this.genericError = genericError;
	}

	public String getThreadCpuPercentage() {
		return threadCpuPercentage;
	}

	public void setThreadCpuPercentage(String threadCpuPercentage) {
		this.threadCpuPercentage = threadCpuPercentage;
	}

	public String getSocketThreadsSize() {
		return socketThreadsSize;
	}

	public void setSocketThreadsSize(String socketThreadsSize) {
		this.socketThreadsSize = socketThreadsSize;
	}

}
