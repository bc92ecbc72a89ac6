/*
 * Reads and writes org rows through connections from JDBCConnector, opening one connection per
 * call and closing it with try-with-resources. Failures inside each try block are logged with
 * ExceptionUtil.getDetails and rethrown as IllegalStateException with a fixed message. Single-row
 * reads go through map, which uses only the first row, and list reads go through mapAll.
 * listByOrgIds builds its IN clause at run time from the number of values given.
 * selectLatestOrgName and the String form of selectByCreatedBy run SQL text supplied by the caller
 * rather than a fixed statement.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrgDBDAO implements OrgDAO {

	public static final Logger s_logger = LogManager.getLogger(OrgDBDAO.class);
	
	/**
	 * last_updated is filled by the database's now() rather than from a bound value.
	 */
	private static String INSERT_ORG = "INSERT INTO org (org_name, yc_analysis_limit_id, is_idp_group, created_by, last_updated) " + "VALUES (?, ?, ?, ?, now())";

	@Override
	public int insert(Org org) {
		return insert(org.getOrgName(), org.getYcAnalysisLimitId(), org.isIdpGroup(), org.getCreatedBy());
	}

	@Override
	public int insert(String orgName, int ycAnalysisLimitId, boolean isIdpGroup, int createdBy) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS)) {

				// Only the name is checked; the limit id, flag and creator are bound as given. The
				// check sits inside the try, so its message is replaced by the generic one in the
				// catch.
				if (!StringUtil.isValid(orgName)) throw  new IllegalStateException("Org name isn't valid!");

				statement.setString(1, orgName);
				statement.setInt(2, ycAnalysisLimitId);
				statement.setBoolean(3, isIdpGroup);
				statement.setInt(4, createdBy);
				   
				statement.execute();

				// The new org_id comes back as the first generated key column; when no key comes
				// back the method throws.
				try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						return generatedKeys.getInt(1);
					} else {
						throw new IllegalStateException("Sorry, couldn't insert the org");
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to insert cloud. orgName: " + orgName + ". Due to:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the org");
		}
	}

	private static String SELECT_ORG_BY_ORG_ID_SQL = "SELECT * from org where org_id = ?";

	@Override
	public Org selectByOrgId(int orgId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL)) {
				statement.setInt(1, orgId);
				try (ResultSet resultSet = statement.executeQuery()) {
					// map returns null when no org has this id, so callers get null rather than an
					// exception for a missing org.
					return map(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by org id - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}

	private static String SELECT_ORG_BY_ORG_NAME_SQL = "SELECT * from org where org_name = ?";

	private static final String SELECT_BY_CREATED_BY = "SELECT * from org where created_by = ?";
	
	private static final String SELECT_SSO_GROUP_BY_CREATED_BY = "SELECT * from org where created_by = ? and is_idp_group = ?";

	private static final String SELECT_ORG_ID_BY_ORG_NAME_QUERY = "SELECT org_id from org where org_name = ?";

	@Override
	public Org selectByOrgName(String orgName) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL)) {
				statement.setString(1, orgName);
				try (ResultSet resultSet = statement.executeQuery()) {
					return map(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by org name - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}

	@Override
	public String selectLatestOrgName(String query) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(query)) {
				try (ResultSet resultSet = statement.executeQuery()) {
					return resultSet.next() ? resultSet.getString("org_name") : null;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select latest org - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}

	@Override
	public Org selectByCreatedBy(String createdByQuery) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			// The supplied text is run as is and passed to map, so it must return the org_id,
			// org_name, yc_analysis_limit_id, is_idp_group and created_by columns; a missing
			// column raises a SQLException, which the catch turns into the generic error.
			try (PreparedStatement statement = cxn.prepareStatement(createdByQuery)) {
				try (ResultSet resultSet = statement.executeQuery()) {
					return map(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	@Override
	public List<Org> selectByCreatedBy(int createdBy) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_BY_CREATED_BY)) {
				statement.setInt(1, createdBy);
				try (ResultSet resultSet = statement.executeQuery()) {
					// mapAll gives an empty list when this user created no orgs.
					return mapAll(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	@Override
	public List<Org> selectSSOTeamByCreatedBy(int createdBy, boolean isIdpGroup) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_SSO_GROUP_BY_CREATED_BY)) {
				statement.setInt(1, createdBy);
				// The flag is matched exactly, so passing false lists only the creator's orgs
				// whose is_idp_group is false, not all of the creator's orgs.
				statement.setBoolean(2, isIdpGroup);
				try (ResultSet resultSet = statement.executeQuery()) {
					return mapAll(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}

	@Override
	public int selectOrgIdByName(String orgName) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_ID_BY_ORG_NAME_QUERY)) {
				statement.setString(1, orgName);
				// 0 is returned when no org has this name, so a caller cannot tell a missing name
				// from an org whose id is 0.
				int orgId = 0;
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						return resultSet.getInt("org_id");
					}
				}
				return orgId;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org_id by org_name - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org_id");
		}
	}

	private static String SELECT_ALL_ORG_SQL = "SELECT * from org";

	@Override
	public List<Org> selectAll() {

		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_SQL)) {
				try (ResultSet resultSet = statement.executeQuery()) {
					return mapAll(resultSet);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all org - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}

	private static String UPDATE_ORG_NAME_SQL_BY_ORGID = "UPDATE org set org_name = ? WHERE org_id = ?";

	@Override
	public int updateOrgNameByOrgId(String orgName, int orgId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID)) {
				statement.setString(1, orgName);
				statement.setInt(2, orgId);
				// Returns the number of rows changed, which is 0 when no org has that id; a
				// missing org is not treated as an error here.
				return statement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update org name column " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update org name column");
		}
	}

	private static String DELETE_ORG_BY_ORG_ID_SQL = "DELETE from org where org_id = ?";

	@Override
	public void deleteByOrgId(int orgId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL)) {
				statement.setInt(1, orgId);
				// An id with no row deletes nothing and raises no error.
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete records by org id - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete org data");
		}
	}

	private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";
	/**
	 * The %s slot is compared against org_name, not org_id; listByOrgIds fills it with one ? per
	 * value.
	 */
	private static final String SELECT_BY_ORG_IDS = "SELECT * FROM org WHERE org_name IN (%s)";

	@Override
	public void delete() {
		// This call sits before the try, so any exception it throws reaches the caller directly
		// and stops the delete before a connection is opened.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection()) {
		      try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ORG_SQL)) {
		        statement.execute();
		      }
		    } catch (Exception e) {
		      s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
		      throw new IllegalStateException("Sorry, failed to delete all org");
		    }
	}

	/**
	 * Advances the cursor once: it returns null when there are no rows, otherwise an Org built
	 * from the first row, leaving later rows unread. Per JDBC, a SQL NULL reads as 0 in the int
	 * columns and as false in is_idp_group.
	 */
	protected static Org map(ResultSet resultSet) throws Exception {
		Org org = null;
		if (resultSet.next()) {
			org = new Org();
			org.setOrgId(resultSet.getInt("org_id"));
			org.setOrgName(resultSet.getString("org_name"));
			org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
			org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
			org.setCreatedBy(resultSet.getInt("created_by"));
		}
		return org;
	}

	/**
	 * Uses the same column mapping as map over every row; an empty result gives an empty list.
	 */
	public static List<Org> mapAll(ResultSet resultSet) throws Exception {
		List<Org> orgs = new ArrayList<Org>();
		while (resultSet.next()) {
			Org org = new Org();
			org.setOrgId(resultSet.getInt("org_id"));
			org.setOrgName(resultSet.getString("org_name"));
			org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
			org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
			org.setCreatedBy(resultSet.getInt("created_by"));
			orgs.add(org);
		}
		return orgs;
	}

	@Override
	public List<Integer> listByOrgIds(List<String> org_ids) {

		// A null or empty list returns a new empty list at once, without opening a connection or
		// building an empty IN ().
		if(org_ids == null || org_ids.isEmpty())
			return new ArrayList<>();

		// Places one placeholder per value: for ["alpha", "beta", "gamma"] this gives "?,?,?", so
		// the query ends in org_name IN (?,?,?), and the loop below binds the values at indexes 1
		// to 3. Only placeholders go into the SQL text.
		String placeholders = String.join(",", Collections.nCopies(org_ids.size(), "?"));
		String query = String.format(SELECT_BY_ORG_IDS, placeholders);

		try (Connection cxn = JDBCConnector.getConnection();
			 PreparedStatement statement = cxn.prepareStatement(query)) {
			// Set the values for each placeholder
			for (int i = 0; i < org_ids.size(); i++) {
				statement.setString(i + 1, org_ids.get(i));
			}

			try (ResultSet resultSet = statement.executeQuery()) {
				// Names with no matching org are absent from the result, and duplicate input names
				// do not repeat rows. The order of ids follows the result set, not the input list.
				List<Org> orgs = mapAll(resultSet);
				List<Integer> result=new ArrayList<>();
				for (Org org:orgs) {
					result.add(org.getOrgId());
				}
				return result;
			}
		} catch (Exception e) {
			s_logger.error("Failed to select org by org_ids - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}
}
