/*
 * Stores and reads rows of the role table in the H2 database, each row holding a role_id and a
 * role name. Every public method opens its own connection from the H2DBCreator singleton and
 * closes it on return, so calls share no state and need no order. Queries pass their result set to
 * map, which reads at most one row, or to mapAll, which collects all rows. Failures are logged and
 * rethrown as IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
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

public class RoleResidentDAO implements RoleDAO {
	private static String INSERT_ROLE_SQL = "INSERT INTO role (role) VALUES (?)";

	/**
	 * Insert role
	 */
	@Override
	public void insert(Role role) {
		// Only the name is passed on, so any role id already set on the entity is not written and
		// role_id is left to the table.
		insert(role.getRole());
	}

	/**
	 * Insert role
	 */
	@Override
	public void insert(String role) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_ROLE_SQL, Statement.RETURN_GENERATED_KEYS)) {
			// The check sits inside the try, so an invalid name is logged and reaches the caller
			// as "Sorry, couldn't insert role" rather than this message.
			if (!StringUtil.isValid(role)) {
				throw new IllegalStateException("Role isn't valid!");
			}

			statement.setString(1, role);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert role. role: " + role + ". Due to:  "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't insert role");
		}

	}

	private static String SELECT_ALL_ROLE_SQL = "SELECT * FROM role";

	/**
	 * Get all roles
	 */
	@Override
	public List<Role> selectAll() {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ROLE_SQL,
						Statement.RETURN_GENERATED_KEYS)) {
			ResultSet resultSet = statement.executeQuery();
			// An empty table gives an empty list, not null.
			return mapAll(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select all roles due to:  "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't fetch all roles");
		}
	}

	/**
	 * Select by role id.
	 * 
	 */
	private static String SELECT_ROLE_BY_ID_SQL = "SELECT * FROM role WHERE role_id = ?";

	/**
	 * Select by role id
	 */
	@Override
	public Role selectById(int roleId) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ROLE_BY_ID_SQL,
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setInt(1, roleId);
			ResultSet resultSet = statement.executeQuery();
			// Returns null when no row has this id, so callers must check before use.
			return map(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select role by role_id: " + roleId + ", due to:  "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't fetch role");
		}
	}

	/**
	 * Show role given role
	 */

	private static String SELECT_ROLE_BY_ROLE_SQL = "SELECT * FROM role WHERE role = ?";

	/**
	 * Select by role
	 */
	@Override
	public Role selectByRole(String role) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ROLE_BY_ROLE_SQL,
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, role);
			ResultSet resultSet = statement.executeQuery();
			// Matches the name exactly as given; if several rows share it, only the first one the
			// database returns is mapped.
			return map(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select role: " + role + ", due to:  "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't fetch role");
		}
	}

	private static final String DELETE_ALL = "DELETE FROM role";

	/**
	 * delete all rows
	 */

	@Override
	public void deleteAll() {

		// Runs outside the try and before any connection opens, so whatever it throws reaches the
		// caller unwrapped and unlogged, with no rows touched.
		DBDeleteUtil.canDelete();

		try (Connection cxn = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, failed to delete all records from role");
		}
	}

	/**
	 * Map role.
	 * 
	 */

	public static Role map(ResultSet resultSet) throws Exception {
		Role role = null;
		// Advances the cursor once, so only the first row is read and null marks a miss.
		if (resultSet.next()) {
			role = new Role();
			role.setRoleId(resultSet.getInt("role_id"));
			role.setRole(resultSet.getString("role"));
		}
		return role;
	}

	/**
	 * Map list of roles.
	 * 
	 */
	protected static List<Role> mapAll(ResultSet resultSet) throws Exception {
		List<Role> roles = new ArrayList<Role>();
		// Reads the same columns as map; for example, rows (1,'admin') and (2,'user') give a
		// two-element list in result order.
		while (resultSet.next()) {
			Role role = new Role();
			role.setRoleId(resultSet.getInt("role_id"));
			role.setRole(resultSet.getString("role"));

			roles.add(role);
		}
		return roles;
	}

}
