/*
 * Mutable bean linking a dashboard to a team. Each id starts at 0 until set, so an unset id can't
 * be told from a stored 0.
 */
package com.renvalor.entity.mydashboard;

/**
 * A dashboard shared with a team (table dashboard_org); the joined query adds the dashboard's and the team's names.
 */
public class DashboardOrg {

	private int dashboardOrgId;
	private int dashboardId;
	private int orgId;
	private int userId;
	/**
	 * Both names stay null unless the joined query fills them.
	 */
	private String dashboardName;
	private String orgName;

	public int getDashboardOrgId() {
		return dashboardOrgId;
	}

	public void setDashboardOrgId(int dashboardOrgId) {
		this.dashboardOrgId = dashboardOrgId;
	}

	public int getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(int dashboardId) {
		this.dashboardId = dashboardId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
