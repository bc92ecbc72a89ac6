/*
 * Declares the dashboard_org operations: inserting a dashboard, org and user link and returning
 * its id, listing links, checking a link exists, and deleting links.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.entity.mydashboard.DashboardOrg;

import java.util.List;

public interface DashboardOrgDAO {

    public int insert(DashboardOrg dashboardOrg);

    public int insert(int cloudId, int orgId,int userId);

    List<DashboardOrg> selectByOrgId(int orgId);

    List<DashboardOrg> selectJoinedDataByDashboardOrg(int cloudOrgId);

    List<DashboardOrg> selectDashboardbyUserId(int orgId);

    boolean isTeamExistsWithinDashboard(int dashboardId,int orgId,int userId);


    void deleteByDashboardOrgId(int orgId,int dashboardId);

    void delete();
}
