/*
 * Records which apps a user has a cloud trial for, keyed by the user_id and app pair in
 * cloud_trial. Rows are created by insert and read by selectByCloudTrial. isCloudTrialPresent
 * checks cheaply whether a row exists. update gives a row an end date, and rows are removed either
 * per user or all at once. Every call opens and closes its own connection, and database failures
 * are logged and rethrown as IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.entity.CloudTrial;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudTrialDAO {

    public static final Logger s_logger = LogManager.getLogger(CloudTrialDAO.class);

    private static String INSERT_CLOUD_TRIAL_SQL = "INSERT INTO cloud_trial (user_id, app) VALUES (?, ?)";

    /**
     * Only the user id and app are taken from the object, and its last-updated date is ignored.
     */
    public void insert(CloudTrial cloudTrial) {

        this.insert(cloudTrial.getUserId(), cloudTrial.getApp());
    }

    /**
     * Both checks run before any connection opens and sit outside the try, so their exceptions
     * reach the caller with their own message. A userId of 0 or any negative value is rejected.
     */
    public void insert(int userId, String app) {

        if (userId < 1) {
            throw new IllegalStateException("UserId isn't valid!");
        }

        if (!StringUtil.isValid(app)) {
            throw new IllegalStateException("app isn't valid!");
        }

        try (Connection cxn = JDBCConnector.getConnection()) {

            // Only user_id and app are bound, so trial_end_date is set later by update and not
            // here.
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_CLOUD_TRIAL_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, app);

                statement.execute();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to insert cloud_trial table: " + userId + ", Product: " + app + "- Exception: " + ExceptionUtil.getDetails(exception));

            throw new IllegalStateException ("Sorry, couldn't insert the cloud_trial table");
        }
    }

    private static String SELECT_USER_SQL_BY_APP = "SELECT * FROM cloud_trial WHERE user_id = ? and app = ?";

    /**
     * Returns null when no row matches the pair. If several rows match, map reads only the first.
     */
    public CloudTrial selectByCloudTrial(int userId, String app) {

        CloudTrial cloudTrial = null;

        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_USER_SQL_BY_APP)) {
                statement.setInt(1, userId);
                statement.setString(2, app);
                ResultSet resultSet= statement.executeQuery();

                cloudTrial = map (resultSet);
            }
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));

            throw new IllegalStateException ("Sorry, couldn't retrieve cloud_trial records");
        }
        return cloudTrial;
    }

    /**
     * Advances the cursor once, so at most one row is read, and trial_end_date is not copied.
     */
    protected static CloudTrial map(ResultSet resultSet) throws Exception {
        CloudTrial cloudTrial = null;

        if (resultSet.next()) {
            cloudTrial = new CloudTrial();

            cloudTrial.setUserId(resultSet.getInt("user_id"));
            cloudTrial.setApp(resultSet.getString("app"));
            cloudTrial.setLastUpdatedDate(resultSet.getTimestamp("last_updated"));
        }
        return cloudTrial;
    }

    private static String UPDATE_CLOUD_TRIAL_SQL = "UPDATE cloud_trial SET trial_end_date = ? WHERE user_id = ? AND app = ?";
    /**
     * LIMIT 1 means the existence check never fetches more than one row.
     */
    private static final String SELECT_CLOUD_TRIAL_SQL = "SELECT 1 FROM cloud_trial WHERE user_id = ? AND app = ? LIMIT 1";

    /**
     * trialEndDate must not be null. Otherwise getTime throws inside the try, and the caller sees
     * the generic update failure. A pair with no matching row changes nothing and raises no error,
     * because the updated-row count is not checked.
     */
    public void update(Date trialEndDate, int userId, String app) {
        try (Connection connection = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(UPDATE_CLOUD_TRIAL_SQL)) {
                statement.setTimestamp(1, new Timestamp(trialEndDate.getTime()));
                statement.setInt(2, userId);
                statement.setString(3, app);
                statement.executeUpdate();

            }
        } catch (Exception exception) {
            s_logger.error("Failed to update cloud_trial table for userId: " + userId + ", app: " + app + " - Exception: " + ExceptionUtil.getDetails(exception));

            throw new IllegalStateException("Unable to update trial record.");
        }
    }

    public boolean isCloudTrialPresent(int userId, String app) {
        // Assigned only inside the try. The catch always throws, which is why the compiler allows
        // the return to read it.
        boolean isCloudTrialPresent ;
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_CLOUD_TRIAL_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, app);

                ResultSet resultSet = statement.executeQuery();
                // next is true exactly when a row was found, so it is the answer itself.
                isCloudTrialPresent = resultSet.next();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to check cloud trial record: " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't check cloud trial record");
        }
        return isCloudTrialPresent;
    }

    private static String DELETE_CLOUD_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM cloud_trial WHERE user_id = ?";

    /**
     * Deletes the user's rows for every app, not just one pair. An id with no rows does nothing.
     */
    public void deleteByUserId(int userId) {
        try (Connection ctx = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = ctx.prepareStatement(DELETE_CLOUD_TRIAL_DATA_BY_USER_ID_SQL)) {
                statement.setInt(1, userId);
                statement.execute();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to delete cloud_trial data by user id");
            throw new IllegalStateException("Sorry, couldn't delete the cloud_trial data by user id");
        }
    }


    private static String DELETE_ALL_CLOUD_TRIAL_SQL = "DELETE FROM cloud_trial";

    public void delete() {
        // Runs before the connection opens and outside the try, so anything it throws propagates
        // unchanged and the table is left untouched.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_CLOUD_TRIAL_SQL)) {

                statement.execute();
            }
        } catch (Exception exception) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException ("Sorry, failed to delete cloud_trial data");
        }
    }

}
