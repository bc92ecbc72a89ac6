/*
 * Keeps a user count in the seat_license_tracker table of the H2 database and works with it as one
 * counter: insert adds a row and returns its generated id, getUserCount reads the first row, and
 * updateUserCount rewrites user_count on every row. Each call opens and closes its own connection.
 * Failures are logged with full exception details and rethrown as IllegalStateException with a
 * fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.SeatLicenseTracker;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SeatLicenseTrackerResidentDAO {

    public static final Logger s_logger = LogManager.getLogger(SeatLicenseTrackerResidentDAO.class);
	
	private static String INSERT_SEAT_LICENSE = "INSERT INTO seat_license_tracker (user_count) VALUES (?)";

    public int insert(SeatLicenseTracker seatLicenseTracker) {
        return insert(seatLicenseTracker.getUserCount());
    }

    public int insert(int userCount) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_SEAT_LICENSE, Statement.RETURN_GENERATED_KEYS)) {

            statement.setInt(1, userCount);
            statement.execute();

            // Only the first generated-key column is read; if the driver returns no key, the throw
            // below is caught by the outer handler and logged like any other failure.
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1); // Returns the generated ID
                } else {
                    throw new IllegalStateException("Sorry, couldn't insert the seat_license_tracker");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert data in seat_license_tracker. user count: " + userCount + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the seat_license_tracker");
        }
    }

    private static final String SELECT_USER_COUNT = "SELECT user_count FROM seat_license_tracker";

	public int getUserCount() {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_COUNT);
             ResultSet rs = statement.executeQuery()) {

            // Only the first row counts; on an empty table the "No data found" exception is caught
            // below, so callers see only the "couldn't retrieve" message.
            if (rs.next()) {
                return rs.getInt("user_count");
            } else {
                throw new IllegalStateException("No data found in seat_license_tracker");
            }
        } catch (Exception e) {
            s_logger.error("Failed to fetch user count from seat_license_tracker. Due to: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve the user count");
        }
    }
	
	/**
	 * Without a WHERE clause this sets the same count on every row of the table.
	 */
	private static final String UPDATE_USER_COUNT = "UPDATE seat_license_tracker SET user_count = ?";

	public void updateUserCount(int userCount) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_USER_COUNT)) {

            statement.setInt(1, userCount);
            int rowsUpdated = statement.executeUpdate();

            // Zero updated rows means the table is empty, and that is treated as a failure, so a
            // row must have been inserted before any update can succeed.
            if (rowsUpdated == 0) {
                throw new IllegalStateException("No data updated in seat_license_tracker");
            }

        } catch (Exception e) {
            s_logger.error("Failed to update user count in seat_license_tracker. user count: " + userCount + ". Due to: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update the user count in seat_license_tracker");
        }
    }

}
