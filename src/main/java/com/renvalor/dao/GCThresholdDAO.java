/*
 * Stores one GC alert threshold per insert and reads a user's threshold back as a GCThreshold.
 * Each call opens its own JDBC connection and closes it. A failure is logged and turned into an
 * IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A user's GC alert threshold in MySQL (table gc_threshold).
 */
public class GCThresholdDAO {
	public final static Logger s_logger = LogManager.getLogger(GCThresholdDAO.class);

	private static final String INSERT_SQL = "INSERT INTO gc_threshold (user_id, max_pause_time, throughput_percentage) VALUES (?, ?, ?)";
	private static final String SELECT_BY_USER_ID_SQL = "SELECT * FROM gc_threshold WHERE user_id = ?";

	public void insert(int userId, float maxPauseTime, float throughputPercentage) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_SQL);) {
			statement.setInt(1, userId);
			// Both thresholds are bound as floats, in the column order of INSERT_SQL.
			statement.setFloat(2, maxPauseTime);
			statement.setFloat(3, throughputPercentage);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert gc_threshold for user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the gc_threshold");
		}
	}

	public GCThreshold selectByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			ResultSet resultSet = statement.executeQuery();
			// A user with no row gives null, not an exception.
			if (!resultSet.next()) {
				return null;
			}
			// The constructor takes userId, maxPauseTime and throughputPercentage in that order.
			// getFloat returns 0 for a SQL NULL column.
			return new GCThreshold(resultSet.getInt("user_id"), resultSet.getFloat("max_pause_time"), resultSet.getFloat("throughput_percentage"));
		} catch (Exception e) {
			s_logger.error("Failed to select gc_threshold of user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the gc_threshold");
		}
	}
}
