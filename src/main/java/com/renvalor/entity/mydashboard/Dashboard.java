/*
 * Mutable bean that pairs a dashboard id with its name.
 */
package com.renvalor.entity.mydashboard;

public class Dashboard {

	private int dashboardId;
	private String dashboardName;

	public int getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(int dashboardId) {
		this.dashboardId = dashboardId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}
}
