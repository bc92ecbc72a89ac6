/*
 * Declares the dashboard table operations: insert returning the new id, lookup by id or name, a
 * caller-supplied latest-name query, and deletes.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.entity.mydashboard.Dashboard;

public interface DashboardDAO {

    public int insert(Dashboard dashboard);

    public int insert(String dashboardName);

    Dashboard selectByDashboardId(int cloudId);

    String selectLatestDashboardName(String query);

    Boolean isDashboardExists(String dashboardName);

    void deleteByDashboardId(int cloudId);

    void delete();

}
