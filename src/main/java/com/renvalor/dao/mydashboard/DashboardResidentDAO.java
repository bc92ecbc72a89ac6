/*
 * Creates, looks up and deletes rows of the dashboard table, which holds an id and a name. Each
 * call opens a fresh connection from H2DBCreator and closes it before returning, and each failure
 * is logged and rethrown as an IllegalStateException with a fixed message. Reads go through map,
 * which turns at most one row into a Dashboard or null, or through mapAll, which collects every
 * row into a list.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.entity.mydashboard.Dashboard;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardResidentDAO implements DashboardDAO

{
    public static final Logger s_logger = LogManager.getLogger(DashboardDBDAO.class);

    private static String INSERT_DASHBOARD = "INSERT INTO dashboard (dashboard_name) VALUES (?)";

    public int insert(Dashboard dashboard)
    {
        return insert(dashboard.getDashboardName());
    }

    /**
     * Returns the first generated key of the new row. The StringUtil.isValid check runs inside the
     * try, so a rejected name is caught below, logged, and replaced by the generic insert
     * exception.
     */
    public int insert(String dashboardName)
    {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_DASHBOARD, Statement.RETURN_GENERATED_KEYS))
        {
            if (!StringUtil.isValid(dashboardName))
                throw new IllegalStateException("dashboard name isn't valid!");

            statement.setString(1, dashboardName);

            statement.execute();

            try (ResultSet generatedKeys = statement.getGeneratedKeys())
            {
                if (generatedKeys.next())
                {
                    return generatedKeys.getInt(1);
                } else
                {
                    throw new IllegalStateException("Failed to retrieve generated key from the database.");
                }
            }
        } catch (Exception e)
        {
            s_logger.error("Failed to insert dashboard Resident data. dashboardName: " + dashboardName + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the dashboard Resident data");
        }
    }

    private static String SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL = "SELECT * from dashboard where dashboard_id = ?";

    /**
     * Returns null when no dashboard has this id, because map leaves its result null if the cursor
     * has no first row.
     */
    public Dashboard selectByDashboardId(int dashboardId)
    {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL))
        {
            statement.setInt(1, dashboardId);

            ResultSet resultSet = statement.executeQuery();

            return map(resultSet);
        } catch (Exception e)
        {
            s_logger.error("Failed to select dashboard by dashboard id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dasboard data");
        }
    }

    private static String SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL = "SELECT * from dashboard where dashboard_name = ?";

    /**
     * True when at least one row has exactly this name; only the first next() is checked, so
     * duplicate names still give true.
     */
    public Boolean isDashboardExists(String dashboardName)
    {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL))
        {
            statement.setString(1, dashboardName);
            ResultSet resultSet = statement.executeQuery();

            return resultSet.next();
        } catch (Exception e)
        {
            s_logger.error("Failed to select dashboard name:" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard name");
        }
    }

    /**
     * Runs the caller's SQL text as given, with no bound parameters, so the query must be complete
     * and must return a dashboard_name column. Only the first row is read, so which name counts as
     * latest depends on the ordering in that query; with no rows the result is null.
     */
    public String selectLatestDashboardName(String query)
    {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(query))
        {
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getString("dashboard_name") : null;
        } catch (Exception e)
        {
            s_logger.error("Failed to select latest dashboard data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard data in cloud");
        }
    }

    private static String DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL = "DELETE from dashboard where dashboard_id = ?";

    /**
     * Deletes only from dashboard; a missing id is not an error. dashboard_org rows that refer to
     * the id are not touched by this statement.
     */
    public void deleteByDashboardId(int dashboardId)
    {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL))
        {
            statement.setInt(1, dashboardId);
            statement.execute();
        } catch (Exception e)
        {
            s_logger.error("Failed to delete records by dashboard id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete dashboard data");
        }
    }

    private static String DELETE_ALL_DASHBOARD_SQL = "DELETE FROM dashboard";

    /**
     * Clears the whole dashboard table. canDelete is called first and its return value is ignored,
     * so it can stop the delete only by throwing.
     */
    public void delete()
    {
        DBDeleteUtil.canDelete();

        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_DASHBOARD_SQL))
        {
            statement.execute();
        } catch (Exception e)
        {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all dashboard");
        }
    }

    /**
     * Moves the cursor once, so when several rows match only the first is mapped. An empty result
     * gives null, not an exception.
     */
    protected static Dashboard map(ResultSet resultSet) throws Exception
    {
        Dashboard dashboard = null;

        if (resultSet.next())
        {
            dashboard = new Dashboard();
            dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
            dashboard.setDashboardName(resultSet.getString("dashboard_name"));
        }

        return dashboard;
    }

    /**
     * Reads rows until next() is false, so an empty result gives an empty list. Each row needs
     * both dashboard_id and dashboard_name, or getInt or getString throws.
     */
    public static List<Dashboard> mapAll(ResultSet resultSet) throws Exception
    {
        List<Dashboard> dashboards = new ArrayList<>();

        while (resultSet.next())
        {
            Dashboard dashboard = new Dashboard();
            dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
            dashboard.setDashboardName(resultSet.getString("dashboard_name"));

            dashboards.add(dashboard);
        }
        return dashboards;
    }

}
