/*
 * Manages the role table, where each row holds a role_id and a role name, using connections from
 * JDBCConnector that each method opens and closes itself. Single lookups return the first matching
 * row as a Role or null, selectAll returns every row as a list, and deleteAll must get past
 * DBDeleteUtil.canDelete before anything is removed. Any failure while running a statement is
 * logged with full exception details and rethrown as an IllegalStateException carrying a fixed
 * message.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RoleDBDAO implements RoleDAO {

	private static String INSERT_ROLE_SQL = "INSERT INTO role (role) VALUES (?)";

	@Override
	public void insert(final Role role) {
		insert(role.getRole());
	}

	@Override
	public void insert(final String roleName) {
		try (Connection connection = JDBCConnector.getConnection();
			 PreparedStatement statement = connection.prepareStatement(INSERT_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {

			// A name failing StringUtil.isValid raises an exception inside the try, which the
			// catch below logs and replaces with the generic insert failure. No generated key is
			// read, so the new role_id is not returned to the caller.
			if (StringUtil.isValid(roleName)) {
				statement.setString(1, roleName);
				statement.execute();
			}
			else
				throw new IllegalStateException("Role isn't valid!");

		} catch (Exception e) {
			s_logger.error("Failed to insert role. role: " + roleName + ". Due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the role");
		}
	}

	private static String SELECT_ALL_ROLE_SQL = "SELECT * FROM role";

	@Override
	public List<Role> selectAll() {
		try (Connection connection = JDBCConnector.getConnection();
			 PreparedStatement statement = connection.prepareStatement(SELECT_ALL_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {
			// An empty role table gives an empty list rather than null.
			ResultSet rs = statement.executeQuery();
			return mapAll(rs);
		} catch (Exception e) {
			s_logger.error("Failed to select all roles due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't fetch all roles");
		}
	}

	private static String SELECT_ROLE_BY_ID_SQL = "SELECT * FROM role WHERE role_id = ?";

	@Override
	public Role selectById(final int roleId) {
		try (Connection connection = JDBCConnector.getConnection();
			 PreparedStatement statement = connection.prepareStatement(SELECT_ROLE_BY_ID_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {

			statement.setInt(1, roleId);
			// map returns null when no role has this id.
			ResultSet rs = statement.executeQuery();
			return map(rs);
		} catch (Exception e) {
			s_logger.error("Failed to select role by role_id: " + roleId + ", due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't fetch role");
		}
	}

	private static String SELECT_ROLE_BY_ROLE_SQL = "SELECT * FROM role WHERE role = ?";

	@Override
	public Role selectByRole(final String roleName) {
		try (Connection connection = JDBCConnector.getConnection();
			 PreparedStatement statement = connection.prepareStatement(SELECT_ROLE_BY_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {

			statement.setString(1, roleName);
			ResultSet rs = statement.executeQuery();
			return map(rs);
		} catch (Exception e) {
			s_logger.error("Failed to select role: " + roleName + ", due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't fetch role");
		}
	}

	private static final String DELETE_ALL = "DELETE FROM role";

	@Override
	public void deleteAll() {
		// This check runs outside the try, so anything it throws reaches the caller unwrapped and
		// unlogged, and no connection is opened until it returns.
		DBDeleteUtil.canDelete();

		try (Connection conn = JDBCConnector.getConnection();
				PreparedStatement stmt = conn.prepareStatement(DELETE_ALL);) {
			stmt.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all records from role");
		}
	}

	/**
	 * Reads at most one row; if role names are duplicated, selectByRole gets whichever matching
	 * row the database returns first.
	 */
	protected static Role map(final ResultSet rs) throws Exception {
		Role role = null;

		if (rs.next()) {
			role = new Role();
			role.setRoleId(rs.getInt("role_id"));
			role.setRole(rs.getString("role"));
		}

		return role;
	}

	/**
	 * Collects every remaining row, so the list is empty but not null when the query finds
	 * nothing.
	 */
	protected static List<Role> mapAll(final ResultSet rs) throws Exception {
		List<Role> roles = new ArrayList<>();

		while (rs.next()) {
			Role role;
			role = new Role();
			role.setRoleId(rs.getInt("role_id"));
			role.setRole(rs.getString("role"));
			roles.add(role);
		}

		return roles;
	}
}
