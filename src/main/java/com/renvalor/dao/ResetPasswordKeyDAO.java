/*
 * Looks up a user's most recent reset-password key for one app. Like the other DAOs, it logs a
 * failure and rethrows it as an IllegalStateException.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordKeyDAO {
	private static final Logger s_logger = LogManager.getLogger(ResetPasswordKeyDAO.class);

	/**
	 * ORDER BY created_at DESC with LIMIT 1 keeps only the newest key. If two rows share the same
	 * created_at, which one comes back is not fixed.
	 */
	private static final String SELECT_BY_USER_ID_SQL = "SELECT reset_key FROM reset_password WHERE user_id = ? AND app = ? ORDER BY created_at DESC LIMIT 1";

	/**
	 * The newest reset-password key of the user for the app; null when there is none.
	 */
	public String selectByUserId(int userId, String appName) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			statement.setString(2, appName);
			ResultSet resultSet = statement.executeQuery();
			// No row for that user and app gives null.
			return resultSet.next() ? resultSet.getString("reset_key") : null;
		} catch (Exception e) {
			s_logger.error("Failed to select the reset key of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the reset key");
		}
	}
}
