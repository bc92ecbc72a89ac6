package com.renvalor.dao.mydashboard;

import com.renvalor.entity.mydashboard.Dashboard;
import com.renvalor.framework.connector.JDBCConnector;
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

/**
 * Data Access Object for DB implementation of the DashBoard table
 * 
 */
public class DashboardDBDAO implements DashboardDAO {

  // logger
  public static final Logger s_logger = LogManager.getLogger(DashboardDBDAO.class);

  // insert sql
  private static String INSERT_DASHBOARD =
      "INSERT INTO dashboard (dashboard_name) " + "VALUES (?)";

  /**
   * Insert the Dashboard into the dashboard table
   * 
   * @param dashboard - Dashboard to insert
   */
  @Override
  public int insert(Dashboard dashboard) {
    // A null dashboard throws NullPointerException here, before the overload's try, so it is not
    // logged or wrapped.
    return insert(dashboard.getDashboardName());
  }

  /**
   * Insert the Dashboard into the dashboard table
   * 
   * @param dashboardName - dashboard name to insert
   */
  @Override
  public int insert(String dashboardName) {

    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement =
            cxn.prepareStatement(INSERT_DASHBOARD, Statement.RETURN_GENERATED_KEYS)) {
      // Validation happens after the connection is obtained but before execute, so an invalid name
      // writes nothing.
      if (!StringUtil.isValid(dashboardName)) {
        // The catch below swallows this message and replaces it with the generic insert failure.
        throw new IllegalStateException("dashboard name isn't valid!");
      }
      statement.setString(1, dashboardName);
      statement.execute();

      // Retrieve the generated key
      try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
        // The new dashboard_id is read from the first generated-key column. Because execute has
        // already run, a missing key row throws even if the insert itself succeeded.
        if (generatedKeys.next()) {
          return generatedKeys.getInt(1);
        } else {
          throw new IllegalStateException("Failed to retrieve generated key from the database.");
        }
      }
    } catch (Exception ex) {
      s_logger.error("Failed to insert dashboard DB data. dashboardName: " + dashboardName
          + ". Due to:  " + ExceptionUtil.getDetails(ex));
      // No cause is chained, so the underlying error is visible only in the log.
      throw new IllegalStateException("Sorry, couldn't insert the dashboard DB data");
    }

  }

  // select by dashboard id sql
  private static String SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL =
      "SELECT * from dashboard where dashboard_id = ?";

  /**
   * Select the dashboard using the dashboard id
   * 
   * @param dashboardId
   * @return Dashboard
   */
  @Override
  public Dashboard selectByDashboardId(int dashboardId) {

    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL)) {
      statement.setInt(1, dashboardId);
      // Closing the statement at the end of the try also closes this result set.
      ResultSet resultSet = statement.executeQuery();
      // Returns null when no row has this id.
      return map(resultSet);
    } catch (Exception ex) {
      s_logger.error("Failed to select dashboard by dashboard id - " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't retrieve dashboard data in cloud");
    }
  }

  // select dashboard by dashboard name
  private static String SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL =
      "SELECT * from dashboard where dashboard_name = ?";

  /**
   * Select the dashboard exists using the dashboard name
   * 
   * @param dashboardName
   * @return whether a dashboard with this name exists
   */
  @Override
  public Boolean isDashboardExists(String dashboardName) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement =
            cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL)) {
      statement.setString(1, dashboardName);
      ResultSet resultSet = statement.executeQuery();
      // Reports true for one or more matching rows.
      return resultSet.next();
    } catch (Exception ex) {
      s_logger.error("Failed to select dashboard name:" + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't retrieve dashboard name");
    }
  }

  // select latest dashboard name
  @Override
  public String selectLatestDashboardName(String query) {

    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(query)) {
      // The passed query is executed as given, with nothing bound. It must expose a dashboard_name
      // column.
      ResultSet resultSet = statement.executeQuery();
      // Only the first row counts, so "latest" relies on the ordering inside the caller's query.
      // No rows gives null.
      if (resultSet.next()) {
        return resultSet.getString("dashboard_name");
      } else {
        return null;
      }
    } catch (Exception ex) {
      s_logger.error("Failed to select latest dashboard data - " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't retrieve dashboard in cloud");
    }
  }

  // delete by dashboard identifier sql
  private static String DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL =
      "DELETE from dashboard where dashboard_id = ?";

  /**
   * Delete the dashboard by dashboardId from the dashboard table
   * 
   * @param dashboardId - id of the dashboard to delete
   */
  @Override
  public void deleteByDashboardId(int dashboardId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement =
            cxn.prepareStatement(DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL)) {
      statement.setInt(1, dashboardId);
      // Deleting a nonexistent id affects zero rows and does not fail.
      statement.execute();
    } catch (Exception ex) {
      s_logger
          .error("Failed to delete records by dashboard id - " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, couldn't delete dashboard data");
    }
  }

  // delete all dashboard sql
  private static String DELETE_ALL_DASHBOARD_SQL = "DELETE FROM dashboard";

  /**
   * Delete all dashboard from the dashboard table
   * 
   */
  @Override
  public void delete() {
    // Called outside the try, so its exceptions are not wrapped and the delete never starts.
    DBDeleteUtil.canDelete();
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_DASHBOARD_SQL)) {

      // Deletes the whole table, with no filter.
      statement.execute();
    } catch (Exception ex) {
      s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
      throw new IllegalStateException("Sorry, failed to delete all dashboard");
    }
  }

  /**
   * Map the result set to Dashboard type
   * 
   * @param resultSet - ResultSet from the dashboard table
   * @return Dashboard - a mapped Dashboard, or null if there is no row
   * @throws Exception
   */
  protected static Dashboard map(ResultSet resultSet) throws Exception {
    Dashboard dashboard = null;
    // Reads a single row at the current cursor position and ignores the rest.
    if (resultSet.next()) {
      dashboard = new Dashboard();
      dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
      dashboard.setDashboardName(resultSet.getString("dashboard_name"));
      return dashboard;
    }
    return dashboard;
  }

  /**
   * Map all the result sets to Dashboard type
   * 
   * @param resultSet - ResultSet from the dashboard table
   * @return List of mapped Dashboards
   * @throws Exception
   */
  public static List<Dashboard> mapAll(ResultSet resultSet) throws Exception {
    // An empty result set produces an empty list, never null.
    List<Dashboard> dashboards = new ArrayList<Dashboard>();
    while (resultSet.next()) {
      Dashboard dashboard = new Dashboard();
      dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
      dashboard.setDashboardName(resultSet.getString("dashboard_name"));
      dashboards.add(dashboard);
    }
    return dashboards;
  }
}
