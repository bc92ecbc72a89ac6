package com.renvalor.entity;

/**
 * The number of users that the seat licence counts (table seat_license_tracker).
 */
public class SeatLicenseTracker {

	/**
	 * Reads 0 until a setter fills it.
	 */
	private int userCount;

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
}
