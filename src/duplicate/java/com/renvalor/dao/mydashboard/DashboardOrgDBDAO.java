/*
 * Reads and writes rows of the dashboard_org table, which links a dashboard, an org and a user,
 * and joins it with dashboard, org and user_org for display queries. The database methods each
 * open their own connection from JDBCConnector, bind ints into a fixed SQL constant and close
 * everything through try-with-resources. Any failure is logged with ExceptionUtil details and
 * replaced by an IllegalStateException with a generic message. Query results go to one of two
 * static mappers: mapAll needs every dashboard_org column, while mapAllJoinedData copies only the
 * columns present. No state is kept between calls beyond the SQL constants and the logger.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.entity.mydashboard.DashboardOrg;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardOrgDBDAO implements DashboardOrgDAO {
    public static final Logger s_logger = LogManager.getLogger(DashboardOrgDBDAO.class);

    // INSERT METHOD

    private static String INSERT_DASHBOARD_ORG ="INSERT INTO dashboard_org (dashboard_id, org_id, user_id) VALUES (?, ?, ?)";

    @Override
    public int insert(DashboardOrg dashboardOrg) {
        // Delegates to the id overload, so the same zero-id checks and error wrapping apply;
        // dashboardOrg itself must not be null.
        return insert(dashboardOrg.getDashboardId(),dashboardOrg.getOrgId(),dashboardOrg.getUserId());
    }

    @Override
    public int insert(int dashboardId, int orgId, int userId) {
        try {
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(INSERT_DASHBOARD_ORG,Statement.RETURN_GENERATED_KEYS);
            ){
                // The checks throw inside the outer try, so the specific message is logged but the
                // caller only sees the generic insert failure. Only zero is rejected; negative ids
                // reach the database.
                if (dashboardId == 0) { throw new IllegalStateException("Dashboard Id isn't valid!"); }
                if (orgId == 0) { throw new IllegalStateException("Org Id isn't valid!"); }
                if (userId == 0) { throw new IllegalStateException("User Id isn't valid!"); }
                statement.setInt(1, dashboardId);
                statement.setInt(2, orgId);
                statement.setInt(3, userId);
                statement.execute();

                // Returns the first generated key, the new row's id; for example, if the database
                // assigns 15, the method returns 15. A driver that yields no key row causes a
                // throw, which is again wrapped by the catch below.
                try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeys.getInt(1);
                    }
                    else {
                        throw new IllegalStateException("Sorry, couldn't insert the dashboard_org");
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert cloud. dashboardId: " + dashboardId + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the dashboard");
        }
    }


    // SELECT_BY_ORG_ID_SQL
    private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM dashboard_org WHERE org_id = ?";


    @Override
    public List<DashboardOrg> selectByOrgId(int orgId) {
        try{
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL);
            ){
                statement.setInt(1, orgId);

                // The result set is not in its own resource block, but closing the statement
                // closes it. mapAll reads every row before the return, so nothing is read after
                // the close.
                ResultSet resultSet = statement.executeQuery();
                // SELECT * supplies all four columns mapAll reads. An org with no links gives an
                // empty list, not an error.
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by org id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard cloud org mapping data");
        }
    }

    // SELECT JOINED DATA BY USER ID
    private static String SELECT_JOINED_DATA_BY_DASHBOARD_ORG_ID_SQL = "select d.dashboard_id, d.dashboard_name, o.org_name, do.org_id, do.user_id from dashboard d inner join dashboard_org do on d.dashboard_id = do.dashboard_id and do.user_id = ? inner join org o on do.org_id = o.org_id";


    /**
     * The user filter sits in the join condition, which for inner joins filters the same as a
     * WHERE clause. No dashboard_org_id column is selected, so that field is left unset in the
     * results.
     */
    @Override
    public List<DashboardOrg> selectJoinedDataByDashboardOrg(int userId) {
        try {
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_DASHBOARD_ORG_ID_SQL);
            ) {
                statement.setInt(1, userId);

                ResultSet resultSet = statement.executeQuery();
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard org mapping data");
        }
    }

    private static String SELECT_DASHBOARD_DATA_BY_USER_ID_SQL = "SELECT DISTINCT " +
            "d.dashboard_id, " +
            "d.dashboard_name " +
            "FROM dashboard d " +
            "INNER JOIN dashboard_org do ON d.dashboard_id = do.dashboard_id " +
            "INNER JOIN user_org uo ON do.org_id = uo.org_id " +
            "WHERE uo.user_id = ? AND " +
            " do.user_id = ? AND " +
            "(uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') AND " +
            "uo.is_org_admin = 1;";

    @Override
    public List<DashboardOrg> selectDashboardbyUserId(int userId) {
        try {
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(SELECT_DASHBOARD_DATA_BY_USER_ID_SQL);

            ) {
                // Both placeholders take the same userId: the first matches the user's org
                // membership in user_org, the second the user recorded on the dashboard_org link.
                statement.setInt(1, userId);
                statement.setInt(2, userId);


                ResultSet resultSet = statement.executeQuery();
                // Only dashboard_id and dashboard_name are selected, and DISTINCT collapses a
                // dashboard linked through several qualifying orgs into one row, so org and user
                // fields stay unset.
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard data");
        }
    }

    // IS TEAM EXISTS
    private static final String DASHBOARD_TEAM_EXISTS_QUERY = "SELECT COUNT(*) AS count FROM dashboard_org WHERE dashboard_id = ? AND org_id = ? AND user_id = ?";

    @Override
    public boolean isTeamExistsWithinDashboard(int dashboardId, int orgId, int userId) {
        try {
            try (
                    Connection conn = JDBCConnector.getConnection();
                    PreparedStatement statement = conn.prepareStatement(DASHBOARD_TEAM_EXISTS_QUERY);
            ){
                statement.setInt(1, dashboardId);
                statement.setInt(2, orgId);
                statement.setInt(3, userId);

                try(ResultSet resultSet = statement.executeQuery();) {
                    // COUNT(*) with no GROUP BY always returns exactly one row, so the result of
                    // next() is not checked.
                    resultSet.next();
                    int count = resultSet.getInt("count");
                    return count > 0; // If count is greater than 0, it means a team exists, otherwise it doesn't
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check existence of dashboard_org record - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't check existence of dashboard_org record");
        }
    }

    private static String DELETE_ALL_SQL = "DELETE FROM dashboard_org";
    @Override
    public void delete() {
        // The guard runs before the try, so anything it throws reaches the caller directly,
        // without logging or wrapping.
        DBDeleteUtil.canDelete();
        try{
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL);
            ){
                // The SQL has no WHERE clause, so every link for every dashboard, org and user is
                // removed.
                statement.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all dashboard cloud org mappings");
        }
    }

    // DELETE By Dashboard ORG ID

    private static String DELETE_BY_DASHBOARD_ORG_ID_SQL = "DELETE FROM dashboard_org where org_id = ? and dashboard_id= ?";


    @Override
    public void deleteByDashboardOrgId(int orgId, int dashboardId) {
        try{
            try (
                    Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement statement = cxn.prepareStatement(DELETE_BY_DASHBOARD_ORG_ID_SQL);
            ){
                // Binding order follows the SQL, org first and dashboard second; swapping them
                // would delete a different link. The row is removed whatever its user_id, and a
                // pair that matches nothing completes silently.
                statement.setInt(1, orgId);
                statement.setInt(2, dashboardId);
                statement.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete dashboard org records");
        }
    }

    // MAP ALL METHODS
    public static List<DashboardOrg> mapAll(ResultSet resultSet) throws Exception {
        // Builds one DashboardOrg per row in result-set order. getInt returns 0 for a SQL NULL,
        // and a missing column raises an SQLException that the calling method wraps.
        List<DashboardOrg> dashboards = new ArrayList<>();
        while (resultSet.next()) {
            DashboardOrg dashboardOrg = new DashboardOrg();
            dashboardOrg.setDashboardOrgId(resultSet.getInt("dashboard_org_id"));
            dashboardOrg.setDashboardId(resultSet.getInt("dashboard_id"));
            dashboardOrg.setOrgId(resultSet.getInt("org_id"));
            dashboardOrg.setUserId(resultSet.getInt("user_id"));
            dashboards.add(dashboardOrg);
        }
        return dashboards;
    }

    /**
     * Used for the joined queries, whose column sets differ, so each field is copied only when its
     * column is present in the result set.
     */
    public static List<DashboardOrg> mapAllJoinedData(ResultSet resultSet) throws Exception {
        List<DashboardOrg> dashboardOrgDatas = new ArrayList<>();
        while (resultSet.next()) {
            DashboardOrg dashboardOrg = new DashboardOrg();

            // The existence checks run again for every row and column; for the
            // selectDashboardbyUserId result, only the dashboard_id and dashboard_name checks
            // pass.
            if(TextUtil.doesColumnExist("dashboard_org_id", resultSet))
                dashboardOrg.setDashboardOrgId(resultSet.getInt("dashboard_org_id"));

            if(TextUtil.doesColumnExist("dashboard_id", resultSet))
                dashboardOrg.setDashboardId(resultSet.getInt("dashboard_id"));

            if(TextUtil.doesColumnExist("org_id", resultSet))
                dashboardOrg.setOrgId(resultSet.getInt("org_id"));

            if(TextUtil.doesColumnExist("user_id", resultSet))
                dashboardOrg.setUserId(resultSet.getInt("user_id"));

            if(TextUtil.doesColumnExist("dashboard_name", resultSet))
                dashboardOrg.setDashboardName(resultSet.getString("dashboard_name"));

            if(TextUtil.doesColumnExist("org_name", resultSet))
                dashboardOrg.setOrgName(resultSet.getString("org_name"));

            // Rows are appended even when no column matched, so the list size always equals the
            // number of result rows.
            dashboardOrgDatas.add(dashboardOrg);
        }
        return dashboardOrgDatas;
    }

}
