/*
 * Maps rows of the user_org membership table, alone or joined with org, user_ee, api_access and
 * role, to UserOrg and Org objects, and runs the inserts, updates and deletes on that table. Every
 * public method opens its own connection from the PostgresDBCreator singleton, binds its arguments
 * into a fixed SQL string, and closes connection, statement and result set through
 * try-with-resources. Reads pass through one of several mappers: map and mapJoinedData take only
 * the first row, mapAll and mapAllJoinedData take every row, and two id mappers collect a single
 * int column. A failure is logged with sanitized brief details and rethrown as
 * IllegalStateException with a fixed message, so callers never handle SQLException directly.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-instance fields; each method depends only on its arguments and the static SQL
 * strings.
 */
public class UserOrgPostgresDAO implements UserOrgDAO {
	
	public static final Logger s_logger = LogManager.getLogger(UserOrgPostgresDAO.class);
	
	/**
	 * Advances the cursor once, so it returns null for an empty result and ignores any rows after
	 * the first. It reads all six user_org columns by label, which fits the SELECT * queries used
	 * by selectByUserIdOrgId, selectByUserRole and selectByAdminForSpecificOrg; a label missing
	 * from the select list makes the JDBC getter throw, and those callers turn that into
	 * IllegalStateException. Under standard JDBC a NULL role_id reads as 0 and a NULL is_org_admin
	 * as false.
	 */
	protected static UserOrg map(ResultSet resultSet) throws Exception {
		UserOrg userOrg = null;
		if (resultSet.next()) {
			userOrg = new UserOrg();
			userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
	    	userOrg.setUserId(resultSet.getInt("user_id"));
	    	userOrg.setOrgId(resultSet.getInt("org_id"));
	    	userOrg.setOrgAdmin(resultSet.getBoolean("is_org_admin"));
	    	userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
	    	userOrg.setRoleId(resultSet.getInt("role_id"));
		}
		return userOrg;
	}

	/**
	 * Like map, it reads at most the first row and returns null when there is none, but it splits
	 * that row into an Org and a nested UserOrg. Each column goes through a private getter that
	 * swallows the lookup error, so a partial select list still maps:
	 * SELECT_JOINED_DATA_BY_USER_ID_SQL has no invitation_status, name, email or is_verified, so
	 * the nested UserOrg gets null, null, null and false for them.
	 */
	protected static Org mapJoinedData(ResultSet resultSet) throws Exception {
		Org org = null;
		if (resultSet.next()) {
			int orgId = getOrgId(resultSet);
			String orgName = getOrgName(resultSet);
			int createdBy = getOrgCreatedBy(resultSet);
			int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
			boolean isIdpGroup = getIsIdpGroup(resultSet);
			int userOrgId = getUserOrgId(resultSet);
			int userId = getUserId(resultSet);
			boolean isOrgAdmin = getIsOrgAdmin(resultSet);
			String invitationStatus = getInvitationStatus(resultSet);
			int roleId = getRoleId(resultSet);
			String userName = getUserName(resultSet);
			String email = getUserEmail(resultSet);
			boolean isUserVerified = getIsUserVerified(resultSet);

			org = new Org();
			org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setCreatedBy(createdBy);
			org.setYcAnalysisLimitId(ycAnalysisLimitId);
			org.setIdpGroup(isIdpGroup);

			UserOrg userOrg = new UserOrg();
			userOrg.setUserOrgId(userOrgId);
			// Copied from the same read as the Org's id, so the nested UserOrg always points at
			// its parent Org.
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setOrgAdmin(isOrgAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			userOrg.setRoleId(roleId);
			// Puts the org name on the membership as well as on the Org.
			userOrg.setOrgName(orgName);
			userOrg.setEmail(email);
			userOrg.setName(userName);
			userOrg.setVerified(isUserVerified);

			org.setUserOrg(userOrg);

		}
		return org;
	}

	/**
	 * Builds one Org per row with no grouping, so an org that appears in three rows yields three
	 * separate Org objects, each holding a different UserOrg. An empty result gives an empty list,
	 * never null. The same swallowing getters as mapJoinedData apply, so absent columns map to 0,
	 * false or null.
	 */
	public static List<Org> mapAllJoinedData(ResultSet resultSet) throws Exception {
		List<Org> orgs = new ArrayList<>();
		while (resultSet.next()) {
			int orgId = getOrgId(resultSet);
			String orgName = getOrgName(resultSet);
			int createdBy = getOrgCreatedBy(resultSet);
			int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
			boolean isIdpGroup = getIsIdpGroup(resultSet);
			int userOrgId = getUserOrgId(resultSet);
			int userId = getUserId(resultSet);
			boolean isOrgAdmin = getIsOrgAdmin(resultSet);
			String invitationStatus = getInvitationStatus(resultSet);
			int roleId = getRoleId(resultSet);
			String userName = getUserName(resultSet);
			String email = getUserEmail(resultSet);
			boolean isUserVerified = getIsUserVerified(resultSet);

			Org org = new Org();
			org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setCreatedBy(createdBy);
			org.setYcAnalysisLimitId(ycAnalysisLimitId);
			org.setIdpGroup(isIdpGroup);

			UserOrg userOrg = new UserOrg();
			userOrg.setUserOrgId(userOrgId);
			// Under the LEFT JOIN in SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL, a membership with no
			// matching org row has a NULL o.org_id, which getInt returns as 0, and its org name
			// comes back null.
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setOrgAdmin(isOrgAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			userOrg.setRoleId(roleId);
			userOrg.setOrgName(orgName);
			userOrg.setEmail(email);
			userOrg.setName(userName);
			userOrg.setVerified(isUserVerified);
			org.setUserOrg(userOrg);

			orgs.add(org);
		}
		return orgs;
	}

	/**
	 * Scans the result set's metadata for a column whose name matches case-insensitively, so
	 * "USER_ID" matches a column reported as user_id. Each call is one pass over all columns, and
	 * mapAll makes ten such calls for every row.
	 */
	public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int numCol = meta.getColumnCount();
		for (int i = 1; i <= numCol; i++) {
			if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
				return true;
           }
       }
		return false;
   }
    
	/**
	 * Unlike the joined mappers, it checks the metadata before each read instead of catching the
	 * failure, so one mapper serves every user_org query whatever its select list. SELECT * fills
	 * the six user_org fields, while SELECT_JOINED_DATA_BY_USER_EMAIL_SQL fills only name, email,
	 * verified, admin flag and role, leaving the rest as a new UserOrg has them. An empty result
	 * gives an empty list.
	 */
	public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {
		List<UserOrg> userOrgs = new ArrayList<>();
		while(resultSet.next()) {
			UserOrg userOrg = new UserOrg();
			// A field is set only when its column is present; a present column holding SQL NULL
			// still sets the field, to 0, false or null as the JDBC getter returns.
			if (doesColumnExist("user_org_id", resultSet)) {
				userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
			}
			if (doesColumnExist("user_id", resultSet)) {
				userOrg.setUserId(resultSet.getInt("user_id"));
			}
			if (doesColumnExist("org_id", resultSet)) {
				userOrg.setOrgId(resultSet.getInt("org_id"));
			}
			if (doesColumnExist("is_org_admin", resultSet)) {
				userOrg.setOrgAdmin(resultSet.getBoolean("is_org_admin"));
			}
			if (doesColumnExist("invitation_status", resultSet)) {
				userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
			}
			if (doesColumnExist("role_id", resultSet)) {
    			userOrg.setRoleId(resultSet.getInt("role_id"));
			}
			if (doesColumnExist("name", resultSet)) {
    			userOrg.setName(resultSet.getString("name"));
			}
			if (doesColumnExist("email", resultSet)) {
    			userOrg.setEmail(resultSet.getString("email"));
			}
			if (doesColumnExist("is_verified", resultSet)) {
    			userOrg.setVerified(resultSet.getBoolean("is_verified"));
			}
			if (doesColumnExist("org_name", resultSet)) {
				userOrg.setOrgName(resultSet.getString("org_name"));
			}
			// Added even when no column matched, so the list always has exactly one entry per row.
			userOrgs.add(userOrg);
		}
			return userOrgs;
	}

	/**
	 * Every getter below follows this pattern: read one column by label and, on any exception,
	 * fall back to 0, false or null. Any exception, not only a missing label, ends in the
	 * fallback, so a returned 0 can come from a missing column, an SQL NULL or a stored 0.
	 */
	private static int getUserId(ResultSet resultSet) {
		try {
			return resultSet.getInt("user_id");
		} catch (Exception e) {
		}
		return 0;
	}

	private static int getUserOrgId(ResultSet resultSet) {
		try {
			return resultSet.getInt("user_org_id");
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Boolean.FALSE is unboxed to the primitive false for this boolean return type.
	 */
	private static boolean getIsOrgAdmin(ResultSet resultSet) {
		try {
			return resultSet.getBoolean("is_org_admin");
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}

	private static String getInvitationStatus(ResultSet resultSet) {
		try {
			return resultSet.getString("invitation_status");
		} catch (Exception e) {
		}
		return null;
	}

	private static int getRoleId(ResultSet resultSet) {
		try {
			return resultSet.getInt("role_id");
		} catch (Exception e) {
		}
		return 0;
	}

	private static String getUserName(ResultSet resultSet) {
		try {
			return resultSet.getString("name");
		} catch (Exception e) {
		}
		return null;
	}

	private static String getUserEmail(ResultSet resultSet) {
		try {
			return resultSet.getString("email");
		} catch (Exception e) {
		}
		return null;
	}

	private static boolean getIsUserVerified(ResultSet resultSet) {
		try {
			return resultSet.getBoolean("is_verified");
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}

	private static int getOrgId(ResultSet resultSet) {
		try {
			return resultSet.getInt("org_id");
		} catch (Exception e) {
		}
		return 0;
	}

	private static String getOrgName(ResultSet resultSet) {
		try {
			return resultSet.getString("org_name");
		} catch (Exception e) {
		}
		return null;
	}

	private static int getACLimit(ResultSet resultSet) {
		try {
			return resultSet.getInt("ac_monthly_limit");
		} catch (Exception e) {
		}
		return 0;
	}

	private static int getICLimit(ResultSet resultSet) {
		try {
			return resultSet.getInt("ic_monthly_limit");
		} catch (Exception e) {
		}
		return 0;
	}

	private static int getOrgCreatedBy(ResultSet resultSet) {
		try {
			return resultSet.getInt("created_by");
		} catch (Exception e) {
		}
		return 0;
	}

	private static int getYCAnalysisLimitId(ResultSet resultSet) {
		try {
			return resultSet.getInt("yc_analysis_limit_id");
		} catch (Exception e) {
		}
		return 0;
	}

	private static boolean getIsIdpGroup(ResultSet resultSet) {
		try {
			return resultSet.getBoolean("is_idp_group");
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}

	/**
	 * Collects org_id from every row in cursor order and keeps duplicates, so uniqueness of the
	 * ids depends on the DISTINCT in the calling SQL. An empty result gives an empty list.
	 */
	private List<Integer> mapAllOrgIds(ResultSet resultSet) throws SQLException {
		List<Integer> orgIds = new ArrayList<>();
		while(resultSet.next()) {
			orgIds.add(resultSet.getInt("org_id"));
		}
		return orgIds;
	}

	/**
	 * Same as mapAllOrgIds but for user_id; its one caller, selectAllSuperAdminFromTeam, also uses
	 * DISTINCT in its SQL.
	 */
	private List<Integer> mapAllUserIds(ResultSet resultSet) throws SQLException {
		List<Integer> orgIds = new ArrayList<>();
		while(resultSet.next()) {
			orgIds.add(resultSet.getInt("user_id"));
		}
		return orgIds;
	}

//CREATE
	private static String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_org_admin, invitation_status, role_id) VALUES (?, ?, ?, ?, ?)";
	
	/**
	 * Delegates to the five-argument insert; user_org_id is not in the insert's column list, so
	 * whatever value the UserOrg holds for it is not written, nor are its joined fields such as
	 * name, email and orgName.
	 */
	@Override
	public void insert(UserOrg userOrg) {
		insert(userOrg.getUserId(), userOrg.getOrgId(), userOrg.isOrgAdmin(), userOrg.getInvitationStatus(), userOrg.getRoleId());
	}
	
	/**
	 * Validation runs inside the try, after the connection and statement are already open; only
	 * the value 0 is rejected, so negative ids reach the database.
	 */
	@Override
	public void insert(int userId, int orgId, boolean isOrgAdmin, String invitationStatus, int roleId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(INSERT_USER_ORG_SQL, PreparedStatement.RETURN_GENERATED_KEYS);
				) {
			// This exception is caught by the catch below, logged, and replaced by the generic
			// insert failure, so a rejected id and a database error reach the caller as the same
			// exception type and message.
			if (userId == 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (orgId == 0) {
				throw new IllegalStateException("Org Id isn't valid!");
			}
		    statement.setInt(1,  userId);
			statement.setInt(2, orgId);
			statement.setBoolean(3, isOrgAdmin);
			statement.setString(4, invitationStatus);
			statement.setInt(5, roleId);
			statement.execute();
		} catch (Exception e) {
			// The log line carries every bound value, so a failed insert can be matched to its
			// inputs; only the exception details pass through dbLogSanitization.
			s_logger.error("Failed to insert user_org. userId: " + userId + ", orgId: " + orgId + ", is_org_admin: " + isOrgAdmin + ", invitationStatus: " + invitationStatus + ", roleId: " + roleId + ". Due to:  " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
		}
	}

//READ
	private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM user_org WHERE user_id = ?";

	/**
	 * mapAll fills whichever fields have a matching column in user_org; an unknown user id gives
	 * an empty list rather than null.
	 */
	@Override
	public List<UserOrg> selectByUserId(int userId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * The inner join drops memberships whose org row is missing. invitation_status and the user_ee
	 * columns are not selected, so mapAllJoinedData leaves those UserOrg fields null or false.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ?";

	/**
	 * One Org per membership of the user, or an empty list when the user has none.
	 */
	@Override
	public List<Org> selectJoinedDataByUserId(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL);
		) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select user org records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user org mapping data");
		}
	}

	/**
	 * The descending sort puts the most recently updated membership first, and that row is the
	 * only one mapJoinedData reads. In PostgreSQL a NULL last_updated sorts ahead of every
	 * timestamp under DESC.
	 */
	private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? ORDER BY uo.last_updated DESC";

	/**
	 * Returns null when the user has no membership joined to an existing org. With memberships
	 * updated at two different times the later one wins; equal timestamps leave the choice to the
	 * database.
	 */
	@Override
	public Org selectJoinedLatestDataByUserId(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * The API key is resolved to a user id by a scalar subquery. An unknown key gives NULL, no row
	 * matches user_id = NULL, and the method returns null; if api_access held two rows for the
	 * key, PostgreSQL would reject the subquery and the method would throw IllegalStateException.
	 * With no ORDER BY, a user in several orgs gets whichever joined row the database returns
	 * first.
	 */
	private static String SELECT_JOINED_DATA_BY_APIKEY_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";

	@Override
	public Org selectJoinedDataByAPIKey(String apiKey) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL);
		) {
			statement.setString(1, apiKey);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by apikey - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = " +
			"(SELECT user_id FROM api_access WHERE api_key = ?) AND uo.org_id = ?";

	/**
	 * Same key lookup as selectJoinedDataByAPIKey but limited to one org, so it returns null when
	 * the key's user is not a member of org_id.
	 */
	@Override
	public Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL);
		) {
			statement.setString(1, apiKey);
			statement.setInt(2, org_id);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by apikey - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM user_org WHERE org_id = ?";

	/**
	 * Every membership row of the org in any invitation status; an org with no rows gives an empty
	 * list.
	 */
	@Override
	public List<UserOrg> selectByOrgId(int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL);
				) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	private static String SELECT_ALL_SQL = "SELECT * FROM user_org";

	/**
	 * Reads the whole table with no filter; the result set sits in the resource list, so a failure
	 * in executeQuery is handled by the same catch.
	 */
	@Override
	public List<UserOrg> selectAll() {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL);
			ResultSet resultSet = statement.executeQuery();
			) {
			return mapAll(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Rows whose invitation_status is 'SENT' are excluded, and so are rows where it is NULL, since
	 * NULL != 'SENT' is not true in SQL. user_org_id is not selected, so mapAll leaves it unset.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_SQL = "SELECT u.user_id, u.name, u.email, u.is_verified, uo.org_id, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.invitation_status != 'SENT'";

	@Override
	public List<UserOrg> selectJoinedDataByUser(int orgId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL);
			) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND u.email = ?";

	/**
	 * Selects no id columns, so each returned UserOrg carries only name, email, verified, admin
	 * flag and role. The email is compared with plain equality against user_ee.email.
	 */
	@Override
	public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL);
		) {
			statement.setInt(1, orgId);
			statement.setString(2, emailId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Includes every status, 'SENT' too, and carries user_org_id, the key that updateRole expects.
	 * The descending sort on invitation_status groups rows of the same status together.
	 */
	private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL = "SELECT u.user_id, u.name, u.email, u.is_verified, uo.user_org_id, uo.org_id, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? ORDER BY uo.invitation_status DESC";

	@Override
	public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL);
				) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.user_org_id, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.user_id = ? AND uo.org_id = ?";

	/**
	 * Returns every row for the user/org pair as a list; user_id and org_id are not selected, so
	 * mapAll leaves those fields as constructed.
	 */
	@Override
	public List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	// All members of every team the given user belongs to
	private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, "
	+ "o.org_name, o.org_id, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, "
	+ "u.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id FROM user_ee u "
	+ "INNER JOIN user_org uo ON u.user_id = uo.user_id "
	+ "LEFT JOIN org o ON o.org_id = uo.org_id "
	+ "WHERE uo.org_id IN "
	+ "(SELECT DISTINCT uo2.org_id FROM user_org uo2 WHERE uo2.user_id=?) "
	+ "ORDER BY uo.invitation_status DESC";

	/**
	 * mapAllJoinedData gives one Org per member row, so an org with four members appears four
	 * times, each Org holding one member's UserOrg. user_org_id is not selected, so getUserOrgId
	 * falls back to 0 for every entry.
	 */
	@Override
	public List<Org> selectJoinedDataByUserOrg(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Same joins as the per-user team query but with no filter, so it reads every membership in
	 * the system; org_name and org_id come from the LEFT JOIN and are null and 0 for a membership
	 * with no org row.
	 */
	private static String SELECT_ALL_TEAM_JOINED_DATA_SQL = "SELECT u.name, u.email, u.is_verified, " +
			"o.org_name, o.org_id, " + "u.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id " +
			"FROM user_ee u " + "INNER JOIN user_org uo ON u.user_id = uo.user_id " +
			"LEFT JOIN org o ON o.org_id = uo.org_id " + "ORDER BY uo.invitation_status DESC";

	@Override
	public List<UserOrg> selectJoinedDataByUserOrg() {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_TEAM_JOINED_DATA_SQL);
				ResultSet resultSet = statement.executeQuery();
		) {
			return mapAll(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Unlike SELECT_JOINED_DATA_BY_USER_ID_SQL it also selects invitation_status, so the nested
	 * UserOrg's status is filled.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id " +
			"FROM org o " + "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
			"WHERE uo.user_id = ? AND uo.org_id = ?";

	/**
	 * Returns null when the user is not a member of the org; otherwise the first matching row.
	 */
	@Override
	public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Filters on whatever roleId the caller passes; no role name is checked here.
	 */
	private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.role_id = ?";
	/**
	 * COUNT(*) with no GROUP BY always yields exactly one row, holding 0 when nothing matches.
	 */
	private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY = "SELECT COUNT(*) AS total_count FROM user_org where org_id = ? AND role_id = ?";

	@Override
	public List<UserOrg> selectJoinedDataByAdminUser(int orgId, int roleId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL);
		) {
			statement.setInt(1, orgId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Counts user_org rows for the org and role with no invitation status filter, so memberships
	 * still in 'SENT' status are counted too.
	 */
	@Override
	public int findTotalAdminCountByUser(final int orgId, int roleId) {

        try (Connection con = PostgresDBCreator.getInstance().getConnection();
			 PreparedStatement statement = con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY);
			 ) {

		statement.setInt(1, orgId);
		statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery();) {
                // next() is not tested because the COUNT(*) query always returns one row.
                resultSet.next();
                int count = resultSet.getInt("total_count");
                return count;
            }
        } catch (Exception e) {
        	s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve count of all questions by userId");
        }
    }

	private static String SELECT_BY_USER_ORG = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ?";

	/**
	 * map reads only the first row, so if several rows share the pair, which one is returned
	 * depends on the database's order; null when none match.
	 */
	@Override
	public UserOrg selectByUserIdOrgId(int userId, int orgId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ORG);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by user and org - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}

	private static String SELECT_BY_USER_ROLE = "SELECT * FROM user_org WHERE user_id = ? AND role_id = ?";

	/**
	 * A user holding the role in several orgs gets one of those rows, whichever the database
	 * returns first, since the SQL has no ORDER BY; null when the user holds the role nowhere.
	 */
	@Override
	public UserOrg selectByUserRole(int userId, int roleId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ROLE);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by admin data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * The status match is exact and case-sensitive: 'n/a' and 'ACCEPTED' pass, while 'N/A',
	 * 'Accepted' or 'SENT' make selectByAdminForSpecificOrg return null.
	 */
	private static String SELECT_BY_ADMIN_ORG_SQL = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ? AND role_id = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";

	@Override
	public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, int roleId) {
		try (
			Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			statement.setInt(3, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by admin data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Same select list and filter as SELECT_JOINED_DATA_BY_USER_ID_SQL, so
	 * selectAllJoinedDataByUserId and selectJoinedDataByUserId return the same rows.
	 */
	private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ?";

	@Override
	public List<Org> selectAllJoinedDataByUserId(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Keeps rows whose org has is_idp_group false (a NULL there drops the row, as NOT NULL is not
	 * true), whose upper-cased status is N/A or ACCEPTED, so 'n/a', 'Accepted' and 'ACCEPTED' all
	 * pass, and whose role_id belongs to a role row named ADMIN or SUPER_ADMIN.
	 */
	private static String SELECT_ORG_DATA_BY_USER_AND_ROLE = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE NOT o.is_idp_group AND uo.user_id = ? " +
			"AND UPPER(uo.invitation_status) IN ('N/A', 'ACCEPTED') AND uo.role_id IN " +
			"(SELECT role_id FROM role WHERE role IN ('ADMIN', 'SUPER_ADMIN'))";

	/**
	 * The two-argument overload selectOrgDataByUserAndRole filters instead on one exact role id,
	 * with no status or group-flag filter.
	 */
	@Override
	public List<Org> selectOrgDataByUserAndRole(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_AND_ROLE);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}

	/**
	 * Returns the user's memberships in orgs flagged is_idp_group, excluding those whose role
	 * equals roleId; a NULL role_id fails the != test, so those rows drop out as well.
	 */
	private static String SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND uo.role_id != ? " +
			"AND o.is_idp_group = TRUE";

	@Override
	public List<Org> selectIdpOrgDataByUserAndRole(int userId, int roleId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select idp team by userId and roleId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}

	/**
	 * Same join as SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE without the role filter, so every role
	 * counts.
	 */
	private static String SELECT_IDP_ORG_DATA_BY_USER = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND o.is_idp_group = TRUE";

	@Override
	public List<Org> selectIdpOrgDataByUser(int userId) {
			try (
					Connection cxn = PostgresDBCreator.getInstance().getConnection();
					PreparedStatement statement = cxn.prepareStatement(SELECT_IDP_ORG_DATA_BY_USER);
					) {
				statement.setInt(1, userId);
				// Logs the SQL text and the bound user id at info level before executing, followed
				// by a second line once the query has returned.
				s_logger.info("Executing query: " + SELECT_IDP_ORG_DATA_BY_USER + " [1=" + userId +  "]");
				try (ResultSet resultSet = statement.executeQuery()) {
					s_logger.info("Map resultset...");
					return mapAllJoinedData(resultSet);
				}
			} catch (Exception e) {
				s_logger.error("Failed to select idp team by userId and roleId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
				throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
			}
	}

	/**
	 * Selects invitation_status, so the nested UserOrg's status is filled; no status or
	 * is_idp_group filter applies, so pending and idp memberships are included.
	 */
	private static String SELECT_ORG_BY_USER_AND_ROLE = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id, uo.invitation_status " +
			"FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND uo.role_id = ?";

	@Override
	public List<Org> selectOrgDataByUserAndRole(int userId, int roleId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_USER_AND_ROLE);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select team by userId and roleId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}

	/**
	 * Exact, case-sensitive match on 'n/a' or 'ACCEPTED', so 'SENT' memberships are left out, and
	 * a row stored as 'Accepted' would be left out too.
	 */
	private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id " +
			"FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id " +
			"WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";

	@Override
	public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL);
				) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Matches org_name exactly and returns one Org per membership of every org carrying that name.
	 */
	private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, " +
			"o.is_idp_group, o.created_by, uo.user_org_id, uo.user_id, uo.is_org_admin, uo.role_id FROM org o " +
			"INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE o.org_name = ?";

	@Override
	public List<Org> selectAllJoinedDataByOrgName(String orgName) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL);
				) {
			statement.setString(1, orgName);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

//UPDATE
	private static String UPDATE_ADMIN_SQL_BY_USERID = "UPDATE user_org set role_id = ?, is_org_admin = ? WHERE user_id = ? AND org_id = ?";

	/**
	 * Sets role and admin flag together for the one user/org pair and returns the affected row
	 * count, which is 0 when the user is not in the org.
	 */
	@Override
	public int updateAdminByUserId(int roleId, boolean isOrgAdmin, int userId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID);
				) {
			statement.setInt(1, roleId);
			statement.setBoolean(2, isOrgAdmin);
			statement.setInt(3, userId);
			statement.setInt(4, orgId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update admin column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update admin column");
		}
	}

	private static String UPDATE_ORG_ID_SQL_BY_USERID = "UPDATE user_org set org_id = ? WHERE user_id = ?";

	/**
	 * No org filter, so every membership row of the user is changed: a user in three orgs ends
	 * with three rows all pointing at orgId. Returns how many rows changed.
	 */
	@Override
	public int updateOrgIdByUserId(int orgId, int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID);
				) {
			statement.setInt(1, orgId);
			statement.setInt(2, userId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update orgId column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update orgId column");
		}
	}

	private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID = "UPDATE user_org set invitation_status = ?  WHERE user_id = ?";

	/**
	 * Changes the status on every membership of the user across all orgs;
	 * updateInvitationStatusByUserIdOrgId limits the change to one org.
	 */
	@Override
	public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID);
				) {
			statement.setString(1, invitationStatus);
			statement.setInt(2, userId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update is_invited column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update is_invited column");
		}
	}
	
	private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID = "UPDATE user_org set invitation_status = ? WHERE user_id = ? AND org_id = ?";

	/**
	 * A return of 0 means the user/org pair had no row.
	 */
	@Override
	public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID);
				) {
			statement.setString(1, invitationStatus);
			statement.setInt(2, userId);
			statement.setInt(3, orgId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update is_invited column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update is_invited column");
		}
	}

	private static String UPDATE_ROLE_SQL_BY_USER_ORG_ID = "UPDATE user_org set role_id = ? WHERE user_org_id = ?";

	/**
	 * Targets one row by user_org_id, which only some of the select queries return; an id that
	 * matches no row returns 0 without error.
	 */
	@Override
	public int updateRole(int role, int userOrgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ROLE_SQL_BY_USER_ORG_ID);
				) {
			statement.setInt(1, role);
			statement.setInt(2, userOrgId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update role " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update role_id column");
		}
	}

	private static String UPDATE_ROLE_FOR_ALL_TEAMS_SQL_BY_USER_ID = "UPDATE user_org set role_id = ? WHERE user_id = ?";

	/**
	 * Applies the role to every org the user belongs to and returns the number of rows changed;
	 * the failure message includes the user id.
	 */
	@Override
	public int updateRoleInAllTeams(int role, int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ROLE_FOR_ALL_TEAMS_SQL_BY_USER_ID);
				) {
			statement.setInt(1, role);
			statement.setInt(2, userId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update role in all teams for user " + userId + " - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update role_id column for user " + userId + " in all teams");
		}
	}
	
//DELETE
	private static String DELETE_ALL_SQL = "DELETE FROM user_org";
	
	/**
	 * No WHERE clause: removes every membership row in the table.
	 */
	@Override
	public void delete() {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL);
			) {
				statement.execute();
			} catch (Exception e) {
				s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
				throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
			}
	}

	private static String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org where user_id = ? AND org_id = ?";

	/**
	 * Deleting a pair that has no row is not an error; execute completes without changing
	 * anything.
	 */
	@Override
	public void deleteByUserIdOrgId(int userId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL);
				) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, failed to delete user org records");
		}
	}

	private static String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org where org_id = ?";

	/**
	 * Removes all memberships of the org in one statement, whatever their status or role.
	 */
	@Override
	public void deleteByOrgId(int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL);
			) {
				statement.setInt(1, orgId);
				statement.execute();
			} catch (Exception e) {
				s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
				throw new IllegalStateException("Sorry, failed to delete records");
			}
	}

	private static String DELETE_BY_USER_ID_SQL = "DELETE FROM user_org where user_id = ?";

	/**
	 * Removes the user's memberships in every org in one statement.
	 */
	@Override
	public void deleteByUserId(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_SQL);
		) {
			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, failed to delete user org records");
		}
	}

	@Override
	public List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy) {
		return null;
	}

	@Override
	public List<UserOrg> selectAllByOrgIdAndInvitationStatus(int createdBy) {
		return null;
	}

	/**
	 * Drops the user_org table itself, not just its rows; dropTable is its only user.
	 */
	private static String DROP_ALL_SQL = "DROP TABLE user_org";

	/**
	 * DISTINCT ids of orgs with at least one member other than the given user, so an org where
	 * that user sits alongside others is still listed and an org whose only member is that user is
	 * not.
	 */
	private static final String SELECT_ALL_ORG_WHERE_USER_NOT_MATCH = "SELECT DISTINCT org_id from user_org where user_id != ?";

	/**
	 * Spells out five status forms, so 'N/A', 'n/a', 'ACCEPTED', 'accepted' and 'Accepted' match,
	 * but any other casing such as 'aCCEPTED' does not.
	 */
	private static final String SELECT_ALL_USER_FROM_SUPER_ADMIN_TEAM = "SELECT DISTINCT user_id FROM user_org WHERE org_id = ? AND invitation_status IN ('N/A', 'n/a', 'ACCEPTED', 'accepted', 'Accepted') AND role_id = ?";

	/**
	 * The subquery collects the orgs where the user holds roleId and NOT IN removes them. For
	 * example, if user 7 holds the role only in org 3, every other org id in user_org is returned
	 * and org 3 is not.
	 */
	private static final String SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN = "SELECT DISTINCT org_id FROM user_org WHERE org_id NOT IN (SELECT org_id FROM user_org WHERE user_id = ? AND role_id = ?)";

	/**
	 * Same count as TOTAL_ADMIN_COUNT_BY_USER_QUERY under a different alias, which
	 * getTotalUsersByRole reads.
	 */
	private static final String TOTAL_USER_COUNT_BY_ROLE = "SELECT COUNT(*) AS total_users FROM user_org WHERE org_id = ? AND role_id = ?";

	/**
	 * EXISTS yields one boolean row, true as soon as the user has any membership whose status is
	 * exactly 'SENT'.
	 */
	private static final String HAS_SENT_INVITATION_STATUS = "SELECT EXISTS (SELECT 1 FROM user_org WHERE invitation_status = 'SENT' AND user_id = ?)";

	/**
	 * DBDeleteUtil.canDelete() runs before the try, so any exception it throws ends the method
	 * before a connection is opened.
	 */
	public void dropTable() {
		DBDeleteUtil.canDelete();
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DROP_ALL_SQL);
			) {
				statement.execute();
			} catch (Exception e) {
			}
	}

	/**
	 * Maps the DISTINCT org ids through mapAllOrgIds; an empty list means no org has a member
	 * other than userId.
	 */
	@Override
	public List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_WHERE_USER_NOT_MATCH);
		) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllOrgIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Returns the DISTINCT user ids holding roleId in the org with an accepted or n/a status.
	 */
	@Override
	public List<Integer> selectAllSuperAdminFromTeam(int roleId, int orgId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_FROM_SUPER_ADMIN_TEAM);
		) {
			statement.setInt(1, orgId);
			// The signature takes roleId first, but the SQL's first placeholder is org_id, so the
			// binds follow the SQL order, not the parameter order.
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllUserIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Builds on SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN, returning org ids in the order the database
	 * yields them.
	 */
	@Override
	public List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int userId, int roleId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN);
		) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAllOrgIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by roleId data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}

	@Override
	public int getTotalUsersByRole(int orgId, int roleId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(TOTAL_USER_COUNT_BY_ROLE);
		) {
			statement.setInt(1, orgId);
			statement.setInt(2, roleId);
			int count = 0;
			try (ResultSet resultSet = statement.executeQuery()) {
				// next() is checked even though COUNT(*) always yields one row, so the 0 default
				// would apply only to an empty result set.
				if (resultSet.next()) {
					count = resultSet.getInt("total_users");
				}
			}
			return count;
		} catch (Exception e) {
			s_logger.error("Failed to select total user count by roleId data - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve user count from user_org");
		}
	}

	@Override
	public boolean hasSentInvitation(int userId) {
		try (
				Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(HAS_SENT_INVITATION_STATUS);
		) {
				statement.setInt(1, userId);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						// The EXISTS column has no alias, so it is read by position 1 rather than
						// by label.
						return resultSet.getBoolean(1);
					}
				}
			return false; // If no result set found, consider it as false
		} catch (Exception e) {
			s_logger.error("Failed to check if the user has any record with invitation status sent - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't check if the user has any record with invitation status sent");
		}
	}
}
