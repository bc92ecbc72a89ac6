/*
 * Writes and reads api_access rows over JDBC. Each call takes its own connection from
 * JDBCConnector, and try-with-resources closes it with the statement. Both lookups share
 * selectOne, which maps the first matching row to an APIAccessData. Every failure is logged with
 * its details and rethrown as an IllegalStateException that carries only a fixed message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIAccessDAO {
	public final static Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

	private static final String INSERT_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)";
	private static final String SELECT_BY_API_KEY_SQL = "SELECT * FROM api_access WHERE api_key = ?";
	private static final String SELECT_BY_USER_ID_SQL = "SELECT * FROM api_access WHERE user_id = ?";

	public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_SQL);) {
			statement.setInt(1, userId);
			statement.setString(2, apiKey);
			statement.setInt(3, maxCount);
			statement.setInt(4, timePeriod);
			statement.setString(5, ipAddress);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert api_access for user " + userId + ", because of: " + ExceptionUtil.getDetails(e));
			// The thrown exception does not chain the cause, so the logged details are the only
			// record of what failed.
			throw new IllegalStateException("Sorry, couldn't insert the api_access");
		}
	}

	public APIAccessData select(String apiKey) {
		return selectOne(SELECT_BY_API_KEY_SQL, apiKey);
	}

	public APIAccessData selectAPIAccessByUserId(int userId) {
		return selectOne(SELECT_BY_USER_ID_SQL, userId);
	}

	private APIAccessData selectOne(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql);) {
			// setObject lets one helper bind either the String key or the boxed int user id, and
			// the driver maps each to its SQL type.
			statement.setObject(1, value);
			// The ResultSet needs no close of its own, because closing its statement closes it.
			ResultSet resultSet = statement.executeQuery();
			// No match gives null. When several rows match, only the first is read.
			if (!resultSet.next()) {
				return null;
			}
			APIAccessData data = new APIAccessData();
			data.setUserId(resultSet.getInt("user_id"));
			data.setApiKey(resultSet.getString("api_key"));
			data.setMaxCount(resultSet.getInt("max_count"));
			data.setTimePeriod(resultSet.getInt("time_period"));
			data.setIpAddress(resultSet.getString("ip_address"));
			return data;
		} catch (Exception e) {
			s_logger.error("Failed to select api_access by " + value + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the api_access");
		}
	}
}
