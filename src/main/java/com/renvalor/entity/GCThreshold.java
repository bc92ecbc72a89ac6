/*
 * Holds one gc_threshold row, as GCThresholdDAO.selectByUserId builds it. Only the constructor
 * sets its fields.
 */
package com.renvalor.entity;

/**
 * A user's GC alert threshold (table gc_threshold).
 */
public class GCThreshold {

	private int userId;
	private float maxPauseTime;
	private float throughputPercentage;

	public GCThreshold(int userId, float maxPauseTime, float throughputPercentage) {
		this.userId = userId;
		this.maxPauseTime = maxPauseTime;
		this.throughputPercentage = throughputPercentage;
	}
}
