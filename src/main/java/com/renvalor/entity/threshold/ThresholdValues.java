package com.renvalor.entity.threshold;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Map;

/**
 * Every float threshold starts at Float.MIN_VALUE, which marks it as not set. Float.MIN_VALUE is
 * the smallest positive float, about 1.4E-45, not the most negative one. A threshold of 0
 * therefore counts as set and is written to JSON. Only fields still holding the marker are left
 * out.
 */
public class ThresholdValues {
	/**
	 * All thirteen float fields carry this filter. A new float field needs both the annotation and
	 * the Float.MIN_VALUE default, or it will be written even when not set.
	 */
	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float gcMaxPauseTime = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float gcThroughputPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float diskPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float memoryPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float cpuPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float appCpuPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float appMemoryPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float systemCpuPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float systemMemoryPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float overallResponseTime = Float.MIN_VALUE;;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float threadConsistentCpuPercentage = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float socketReadThreadsSize = Float.MIN_VALUE;

	@JsonInclude(value = Include.CUSTOM, valueFilter = FilterMinValues.class)
	private float blockedThreadsSize = Float.MIN_VALUE;

	/**
	 * Not filtered, and left out of equals and hashCode.
	 */
	private Map<String, Float> transactionResponseTime;

	/**
	 * Never read from or written to JSON, and left out of equals and hashCode.
	 */
	@JsonIgnore
	private boolean deviceGenericError;

	public float getGcMaxPauseTime() {
		return gcMaxPauseTime;
	}

	public void setGcMaxPauseTime(float gcMaxPauseTime) {
		this.gcMaxPauseTime = gcMaxPauseTime;
	}

	public float getGcThroughputPercentage() {
		return gcThroughputPercentage;
	}

	public void setGcThroughputPercentage(float gcThroughputPercentage) {
		this.gcThroughputPercentage = gcThroughputPercentage;
	}

	public float getDiskPercentage() {
		return diskPercentage;
	}

	public void setDiskPercentage(float diskPercentage) {
		this.diskPercentage = diskPercentage;
	}

	/**
	 * Prefers appCpuPercentage when it is set, otherwise falls back to cpuPercentage. All four CPU
	 * setters write both fields, so the two differ only if one is changed without its setter.
	 */
	public float getCpuPercentage() {
		if (appCpuPercentage != Float.MIN_VALUE) {
			return appCpuPercentage;
		}
		return cpuPercentage;
	}

	/**
	 * Writes both fields so both getters agree. For example, setCpuPercentage(80) makes
	 * getCpuPercentage() and getAppCpuPercentage() both return 80. Passing Float.MIN_VALUE marks
	 * both as not set. If JSON carries both keys, the setter that runs last decides both values.
	 */
	public void setCpuPercentage(float value) {
		cpuPercentage = value;
		appCpuPercentage = value;
	}

	/**
	 * Same fallback as getCpuPercentage, using the memory pair.
	 */
	public float getMemoryPercentage() {
		if (appMemoryPercentage != Float.MIN_VALUE) {
			return appMemoryPercentage;
		}
		return memoryPercentage;
	}

	/**
	 * Keeps memoryPercentage and appMemoryPercentage equal, like setCpuPercentage.
	 */
	public void setMemoryPercentage(float value) {
		memoryPercentage = value;
		appMemoryPercentage = value;
	}

	public float getAppCpuPercentage() {
		return appCpuPercentage;
	}

	/**
	 * Mirrors setCpuPercentage. Either setter overwrites the other's value.
	 */
	public void setAppCpuPercentage(float value) {
		appCpuPercentage = value;
		cpuPercentage = value;
	}

	public float getAppMemoryPercentage() {
		return appMemoryPercentage;
	}

	public void setAppMemoryPercentage(float value) {
		appMemoryPercentage = value;
		memoryPercentage = value;
	}

	public boolean isDeviceGenericError() {
		return deviceGenericError;
	}

	public void setDeviceGenericError(boolean deviceGenericError) {
		this.deviceGenericError = deviceGenericError;
	}

	public float getSocketReadThreadsSize() {
		return socketReadThreadsSize;
	}

	public void setSocketReadThreadsSize(float socketReadThreadsSize) {
		this.socketReadThreadsSize = socketReadThreadsSize;
	}

	public float getThreadConsistentCpuPercentage() {
		return threadConsistentCpuPercentage;
	}

	public void setThreadConsistentCpuPercentage(float threadConsistentCpuPercentage) {
		this.threadConsistentCpuPercentage = threadConsistentCpuPercentage;
	}

	public float getBlockedThreadsSize() {
		return blockedThreadsSize;
	}

	public void setBlockedThreadsSize(float blockedThreadsSize) {
		this.blockedThreadsSize = blockedThreadsSize;
	}

	public Map<String, Float> getTransactionResponseTime() {
		return transactionResponseTime;
	}

	public void setTransactionResponseTime(Map<String, Float> transactionResponseTime) {
		this.transactionResponseTime = transactionResponseTime;
	}

	public float getSystemCpuPercentage() {
		return systemCpuPercentage;
	}

	public void setSystemCpuPercentage(float systemCpuPercentage) {
		this.systemCpuPercentage = systemCpuPercentage;
	}

	public float getSystemMemoryPercentage() {
		return systemMemoryPercentage;
	}

	public void setSystemMemoryPercentage(float systemMemoryPercentage) {
		this.systemMemoryPercentage = systemMemoryPercentage;
	}

	public float getOverallResponseTime() {
		return overallResponseTime;
	}

	public void setOverallResponseTime(float overallResponseTime) {
		this.overallResponseTime = overallResponseTime;
	}

	/**
	 * Uses exactly the fields that equals compares, keeping the two consistent. Any field added to
	 * one must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(cpuPercentage);
		result = prime * result + Float.floatToIntBits(diskPercentage);
		result = prime * result + Float.floatToIntBits(gcMaxPauseTime);
		result = prime * result + Float.floatToIntBits(gcThroughputPercentage);
		result = prime * result + Float.floatToIntBits(memoryPercentage);
		result = prime * result + Float.floatToIntBits(threadConsistentCpuPercentage);
		result = prime * result + Float.floatToIntBits(socketReadThreadsSize);
		result = prime * result + Float.floatToIntBits(blockedThreadsSize);
		result = prime * result + Float.floatToIntBits(appCpuPercentage);
		result = prime * result + Float.floatToIntBits(appMemoryPercentage);
		result = prime * result + Float.floatToIntBits(systemCpuPercentage);
		result = prime * result + Float.floatToIntBits(systemMemoryPercentage);
		result = prime * result + Float.floatToIntBits(overallResponseTime);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThresholdValues other = (ThresholdValues) obj;
		// Comparing floatToIntBits makes NaN equal to NaN and makes 0.0 differ from -0.0, unlike
		// ==.
		if (Float.floatToIntBits(cpuPercentage) != Float.floatToIntBits(other.cpuPercentage))
			return false;
		if (Float.floatToIntBits(diskPercentage) != Float.floatToIntBits(other.diskPercentage))
			return false;
		if (Float.floatToIntBits(gcMaxPauseTime) != Float.floatToIntBits(other.gcMaxPauseTime))
			return false;
		if (Float.floatToIntBits(gcThroughputPercentage) != Float.floatToIntBits(other.gcThroughputPercentage))
			return false;
		if (Float.floatToIntBits(memoryPercentage) != Float.floatToIntBits(other.memoryPercentage))
			return false;
		if (Float.floatToIntBits(threadConsistentCpuPercentage) != Float
				.floatToIntBits(other.threadConsistentCpuPercentage))
			return false;
		if (Float.floatToIntBits(socketReadThreadsSize) != Float.floatToIntBits(other.socketReadThreadsSize))
			return false;
		if (Float.floatToIntBits(blockedThreadsSize) != Float.floatToIntBits(other.blockedThreadsSize))
			return false;

		if (Float.floatToIntBits(appCpuPercentage) != Float.floatToIntBits(other.appCpuPercentage))
			return false;
		if (Float.floatToIntBits(appMemoryPercentage) != Float.floatToIntBits(other.appMemoryPercentage))
			return false;

		if (Float.floatToIntBits(systemCpuPercentage) != Float.floatToIntBits(other.systemCpuPercentage))
			return false;
		if (Float.floatToIntBits(systemMemoryPercentage) != Float.floatToIntBits(other.systemMemoryPercentage))
			return false;
		if (Float.floatToIntBits(overallResponseTime) != Float.floatToIntBits(other.overallResponseTime))
			return false;

		return true;
	}

	/**
	 * Prints raw values, so a field that is not set shows as 1.4E-45.
	 */
	@Override
	public String toString() {
		return "ThresholdValues [gcMaxPauseTime=" + gcMaxPauseTime + ", gcThroughputPercentage="
				+ gcThroughputPercentage + ", diskPercentage=" + diskPercentage + ", memoryPercentage="
				+ memoryPercentage + ", cpuPercentage=" + cpuPercentage + ", appCpuPercentage=" + appCpuPercentage
				+ ", appMemoryPercentage=" + appMemoryPercentage + ", systemCpuPercentage=" + systemCpuPercentage
				+ ", systemMemoryPercentage=" + systemMemoryPercentage + ", overallResponseTime=" + overallResponseTime
				+ ", threadConsistentCpuPercentage=" + threadConsistentCpuPercentage + ", socketReadThreadsSize="
				+ socketReadThreadsSize + ", blockedThreadsSize=" + blockedThreadsSize + ", transactionResponseTime="
				+ transactionResponseTime + ", deviceGenericError=" + deviceGenericError + "]";
	}

}
