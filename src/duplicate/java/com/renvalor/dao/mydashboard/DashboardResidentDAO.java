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

public class DashboardResidentDAO implements DashboardDAO {

    /**
     * Log lines from this class appear under the DashboardDBDAO logger name.
     */
    public static final Logger s_logger = LogManager.getLogger(DashboardDBDAO.class);

    // Dashboard insert
    private static String INSERT_DASHBOARD = "INSERT INTO dashboard (dashboard_name) VALUES (?)";

    /**
     * Inserts a new dashboard record into the database. This method is an overload that
     * takes a {@link Dashboard} object, extracts the dashboard name from it, and delegates
     * the insertion to another {@code insert} method.
     *
     * @param dashboard the {@link Dashboard} object containing the data to be inserted.
     *                  The dashboard cannot be null.
     * @return the auto-generated key of the inserted dashboard record, which uniquely identifies
     *         the new entry in the database.
     */
    @Override
    public int insert(Dashboard dashboard) {
        // A null dashboard throws NullPointerException here, before the try, so it is neither
        // logged nor wrapped.
        return insert(dashboard.getDashboardName());
    }

    /**
     * Inserts a new dashboard record into the database using the provided dashboard name. This
     * method executes the insertion, retrieves the auto-generated key from the operation,
     * and returns it. If the insertion fails or no key is generated, an exception is thrown.
     *
     * @param dashboardName the name of the dashboard to be inserted. This value must not
     *                      be null or invalid.
     * @return the auto-generated key of the inserted dashboard record.
     * @throws IllegalStateException if the insertion fails, the dashboard name is invalid,
     *                               or no key is generated.
     */
    @Override
    public int insert(String dashboardName) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_DASHBOARD, Statement.RETURN_GENERATED_KEYS)) {
            // The name is checked only after the connection and statement are open. A rejected
            // name surfaces as the generic exception from the catch, not this message.
            if (!StringUtil.isValid(dashboardName)) {
                throw new IllegalStateException("dashboard name isn't valid!");
            }

            statement.setString(1, dashboardName);
            statement.execute();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                } else {
                    throw new IllegalStateException("Failed to retrieve generated key from the database.");
                }
            }
        } catch (Exception e) {
            // The log line carries dashboardName even when the name was the reason for rejection.
            s_logger.error("Failed to insert dashboard Resident data. dashboardName: " + dashboardName + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the dashboard Resident data");
        }
    }

    // Dashboard fetch by dashboard Id
    private static String SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL = "SELECT * from dashboard where dashboard_id = ?";

    /**
     * Retrieves a dashboard record from the database based on the provided dashboard ID.
     * If a record matching the dashboard ID is found, it is mapped into a {@link Dashboard} object.
     *
     * @param dashboardId the unique identifier of the dashboard to be retrieved.
     * @return the {@link Dashboard} object corresponding to the given dashboard ID,
     *         or {@code null} if no matching record is found.
     */
    @Override
    public Dashboard selectByDashboardId(int dashboardId) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_ID_SQL)) {

            // dashboardId is not checked. An id that matches nothing makes map return null.
            statement.setInt(1, dashboardId);
            // This result set is closed along with the statement when the try ends.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select dashboard by dashboard id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dasboard data");
        }
    }

    // Fetch the dashboard by name
    private static String SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL = "SELECT * from dashboard where dashboard_name = ?";

    /**
     * Checks whether a dashboard with the specified name exists in the database.
     *
     * @param dashboardName the name of the dashboard to check for existence.
     * @return {@code true} if a dashboard with the given name exists, otherwise {@code false}.
     */
    @Override
    public Boolean isDashboardExists(String dashboardName) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_BY_DASHBOARD_NAME_SQL)) {

            // Any row with this name makes the answer true, duplicates included, and the name is
            // not validated first.
            statement.setString(1, dashboardName);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next();
        } catch (Exception e) {
            s_logger.error("Failed to select dashboard name:" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard name");
        }
    }

    /**
     * Retrieves the name of the latest dashboard using the provided SQL query.
     *
     * @param query the SQL query used to fetch the latest dashboard name.
     * @return the name of the latest dashboard if found, otherwise {@code null}.
     */
    @Override
    public String selectLatestDashboardName(String query) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(query)) {

            // The query runs exactly as given, with no parameters bound. It must return a
            // dashboard_name column, and only its first row counts, so the ordering that picks the
            // latest has to be in the query itself.
            ResultSet resultSet = statement.executeQuery();
            String latestDashboardName = null;

            if (resultSet.next()) {
                latestDashboardName = resultSet.getString("dashboard_name");
            }

            return latestDashboardName;
        } catch (Exception e) {
            s_logger.error("Failed to select latest dashboard data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard data in cloud");
        }
    }


    // Dashboard Delete by Dashboard Id
    private static String DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL = "DELETE from dashboard where dashboard_id = ?";


    /**
     * Deletes a dashboard record from the database based on the provided dashboard ID.
     *
     * @param dashboardId the unique identifier of the dashboard to be deleted.
     */
    @Override
    public void deleteByDashboardId(int dashboardId) {
        try ( Connection cxn = H2DBCreator.getInstance().getConnection();
              PreparedStatement statement = cxn.prepareStatement(DELETE_DASHBOARD_BY_DASHBOARD_ID_SQL)) {
            statement.setInt(1, dashboardId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records by dashboard id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete dashboard data");
        }
    }

    private static String DELETE_ALL_DASHBOARD_SQL = "DELETE FROM dashboard";

    /**
     * Deletes all dashboard records from the database.
     * The deletion is guarded by {@link DBDeleteUtil#canDelete()}.
     *
     * @throws IllegalStateException if the deletion operation fails due to an exception.
     */
    @Override
    public void delete() {
        // Runs before the try, so an exception from it reaches the caller unwrapped and unlogged,
        // and no connection is opened.
        DBDeleteUtil.canDelete();
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_DASHBOARD_SQL)) {

            statement.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all dashboard");
        }
    }

    /**
     * Maps a single record from a {@link ResultSet} to a {@link Dashboard} object.
     * This method advances the result set cursor using {@code resultSet.next()} and
     * maps the row it lands on, if any.
     *
     * @param resultSet the result set containing the dashboard data.
     * @return a {@link Dashboard} object mapped from the next row in the result set,
     *         or {@code null} if no records exist.
     * @throws Exception if an error occurs while accessing the result set.
     */
    protected static Dashboard map(ResultSet resultSet) throws Exception {
        Dashboard dashboard = null;
        // This method advances the cursor itself, so callers must pass a result set that has not
        // been read yet. Only the first row is mapped and further rows are ignored.
        if (resultSet.next()) {
            dashboard = new Dashboard();
            dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
            dashboard.setDashboardName(resultSet.getString("dashboard_name"));
        }
        return dashboard;
    }

    /**
     * Maps all available records from a {@link ResultSet} to a list of {@link Dashboard} objects.
     * This method iterates through the result set, maps each row to a {@link Dashboard} object,
     * and adds it to the resulting list.
     *
     * @param resultSet the result set containing the dashboard data.
     * @return a list of {@link Dashboard} objects mapped from the result set.
     * @throws Exception if an error occurs while accessing the result set.
     */
    public static List<Dashboard> mapAll(ResultSet resultSet) throws Exception {
        List<Dashboard> dashboards = new ArrayList<>();
        // Reading starts from the cursor's current position, so rows already consumed are skipped.
        // With no rows the result is an empty list, never null.
        while (resultSet.next()) {
            Dashboard dashboard = new Dashboard();
            dashboard.setDashboardId(resultSet.getInt("dashboard_id"));
            dashboard.setDashboardName(resultSet.getString("dashboard_name"));
            dashboards.add(dashboard);
        }
        return dashboards;
    }
}
