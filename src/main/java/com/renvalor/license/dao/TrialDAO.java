/*
 * Reads and writes rows of the trial table over JDBC. Each method takes its own connection from
 * JDBCConnector and closes it and the statement through try-with-resources. Database failures are
 * logged with details and then surface as IllegalStateException with a short user-facing message.
 * The selects share map1Record to turn the current result-set row into a TrialData.
 */
package com.renvalor.license.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.entity.TrialData;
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

public class TrialDAO {
    public static final Logger s_logger = LogManager.getLogger(TrialDAO.class);

    private static String INSERT_TRIAL_SQL = "INSERT INTO trial "
            + "(user_id, product, license_path, download_count, duration, ip_address, "
            + "trial_api_key, country, job_title)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public int insert(int userId, String product, String licenseS3Path, int downloadCount, int duration, String ipAddress, String apiKey, String country, String jobTitle) {
        if (userId <= 0)
            throw new IllegalStateException("User Id can not be less than 0");

        if (!StringUtil.isValid(product))
            throw new IllegalStateException("product isn't valid");

        if (!StringUtil.isValid(licenseS3Path))
            throw new IllegalStateException("license_path isn't valid");

        if (duration < 0)
            throw new IllegalStateException("duration can not be less than 0");

        // Together with the previous check, a duration of zero or less is rejected.
        if (duration <= 0)
            throw new IllegalStateException("duration can not be less than 0");

        // This message is meant to be shown to the end user as HTML.
        if (!StringUtil.isValid(apiKey))
            throw new IllegalStateException("Sorry failed to create license file. " +
                    "Please reach out to <a href='mailto:support@licensing.example'>support@licensing.example</a> to get new license file.");

        if (!StringUtil.isValid(country))
            throw new IllegalStateException("Country is not valid");

        if (!StringUtil.isValid(jobTitle))
            throw new IllegalStateException("Job Title is not valid");

        // RETURN_GENERATED_KEYS makes the new row's key available after execute. trial_id and
        // trial_start are not in the column list, so their values are left to the database.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_TRIAL_SQL,
                     Statement.RETURN_GENERATED_KEYS)) {
            statement.setInt(1, userId);
            statement.setString(2, product);
            statement.setString(3, licenseS3Path);
            statement.setInt(4, downloadCount);
            statement.setInt(5, duration);
            statement.setString(6, ipAddress);
            statement.setString(7, apiKey);
            statement.setString(8, country);
            statement.setString(9, jobTitle);

            statement.execute();

            ResultSet rs = statement.getGeneratedKeys();

            // Only the first column of the first generated-key row is read, and it is taken as the
            // trial id.
            if (rs.next())
                return rs.getInt(1);
        } catch (Exception e) {
            s_logger.error("Failed to insert trial. : " + userId + ", "+ product + ",  " + licenseS3Path + ", " + downloadCount + ", " + duration + ", " + ipAddress + ", because of: " + ExceptionUtil.getDetails(e));
        }
        // Reached both after a logged exception and when no generated key came back, so a
        // successful return always carries a real id.
        throw new IllegalStateException("Sorry, couldn't insert the trial");
    }

    private static String SELECT_TRIAL_SQL = "SELECT * FROM trial WHERE trial_id = ?";

    /**
     * Returns null when no row has this trial_id and throws IllegalStateException on a database
     * error. Only the first matching row is mapped.
     */
    public TrialData select(int trialKey) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_SQL)) {
            statement.setInt(1, trialKey);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet == null)
                return null;
            if (!resultSet.next())
                return null;

            return map1Record(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't retrieve trial records");
    }

    private static String SELECT_TRIAL_SQL_USER_PRODUCT = "SELECT * FROM trial WHERE user_id = ? and product = ?";

    /**
     * Returns every trial for this user and product, or an empty list when none match. Database
     * errors throw IllegalStateException instead.
     */
    public List<TrialData> select(int userId, String product) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_TRIAL_SQL_USER_PRODUCT)) {
            statement.setInt(1, userId);
            statement.setString(2, product);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet == null)
                return null;


            List<TrialData> trialDatas = new ArrayList<>();

            while (resultSet.next()) {
                trialDatas.add(map1Record(resultSet));
            }
            return trialDatas;
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't retrieve trial records");
    }

    /**
     * Prefix and SUFFIX surround a day count that is concatenated into the SQL text rather than
     * bound as a parameter.
     */
    private static String SELECT_TRIAL_SQL_REMAINDERS = "SELECT * FROM trial WHERE DATE(NOW()) = DATE(DATE_ADD(trial_start, INTERVAL ";

    private static String SUFFIX = " DAY))";

    /**
     * Finds trials whose trial_start calendar date plus days equals today on the database clock.
     * For example, days 7 builds "... INTERVAL 7 DAY))" and matches trials that started seven
     * calendar days ago. A zero or negative count returns null without querying, and an empty list
     * means no match.
     */
    public List<TrialData> selectRemainderTrials(int days) {
        if (days <= 0)
            return null;

        String sql = SELECT_TRIAL_SQL_REMAINDERS + days + SUFFIX;

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet == null)
                return null;


            List<TrialData> trialDatas = new ArrayList<>();

            while (resultSet.next()) {
                trialDatas.add(map1Record(resultSet));
            }
            return trialDatas;
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
        }
        throw new IllegalStateException("Sorry, couldn't retrieve trial records");
    }


    /**
     * Maps only the row under the cursor, so the caller must already have called next(). Each
     * column name must exist in the result, or the getter throws. SELECT * supplies all of them.
     */
    public static TrialData map1Record(ResultSet resultSet) throws Exception {
        TrialData trialData = new TrialData();
        trialData.setTrialId(resultSet.getInt("trial_id"));
        trialData.setUserId(resultSet.getInt("user_id"));
        trialData.setProduct(resultSet.getString("product"));
        trialData.setLicenseS3Path(resultSet.getString("license_path"));
        trialData.setDownloadCount(resultSet.getInt("download_count"));
        trialData.setTrialStart(resultSet.getTimestamp("trial_start"));
        trialData.setDuration(resultSet.getInt("duration"));
        trialData.setIP(resultSet.getString("ip_address"));
        trialData.setApiKey(resultSet.getString("trial_api_key"));
        trialData.setCountry(resultSet.getString("country"));
        trialData.setJobTitle(resultSet.getString("job_title"));
        return trialData;
    }

    private static String DELETE_ALL_TRIAL_SQL = "DELETE FROM trial";

    /**
     * DBDeleteUtil.canDelete runs before the connection is opened, so its check applies to the
     * unconditional DELETE of every trial row. Unlike the inserts and selects, the exception is
     * rethrown from inside the catch.
     */
    public void delete() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_TRIAL_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";

    /**
     * Removes every trial row for the user. No matching rows is not an error, and unlike delete()
     * there is no canDelete call.
     */
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }
}
