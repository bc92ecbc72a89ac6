/*
 * Reads and writes rows of the licensee_org table, where each row pairs an org_id with a
 * licensee_name. Each public method opens its own connection from H2DBCreator, runs one prepared
 * statement and closes both through try-with-resources, so no connection is held between calls.
 * Lookups go through map, which turns the first row into a LicenseeOrg or yields null. Each
 * failure is logged through s_logger and surfaced as an IllegalStateException with a fixed
 * message.
 */
package com.renvalor.dao;

import com.renvalor.entity.LicenseeOrg;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseeOrgResidentDAO implements LicenseeOrgDAO {

	private static String INSERT_LICENSEE_ORG = "INSERT INTO licensee_org (org_id, licensee_name) VALUES (?, ?)";

	@Override
	public int insert(LicenseeOrg org) {
		return insert(org.getOrgId(), org.getLicensee_name());
	}

	@Override
	public int insert(int orgId, String orgName) {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
				PreparedStatement stmt = conn.prepareStatement(INSERT_LICENSEE_ORG, PreparedStatement.RETURN_GENERATED_KEYS)) {

			if (orgId == 0)
				throw new IllegalStateException("Org id isn't valid!");

			if (!StringUtil.isValid(orgName))
				throw new IllegalStateException("Licensee name isn't valid!");

			stmt.setInt(1, orgId);
			stmt.setString(2, orgName);
			stmt.execute();

			// Returns the first column of the first generated-key row as an int; if the driver
			// reports no key row, the insert is treated as failed.
			try (ResultSet generatedKeys = stmt.getGeneratedKeys();) {
				if (generatedKeys.next())
					return generatedKeys.getInt(1);
				else
					throw new IllegalStateException("Sorry, couldn't insert the licensee_org");
			}

		} catch (Exception e) {
			s_logger.error("Failed to insert data in licensee_org. licenseeName: " + orgName + ". Due to:  " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't insert the licensee_org");
		}
	}

	private static String SELECT_LICENSEE_ORG_BY_ORG_ID_SQL = "SELECT * from licensee_org where org_id = ?";

	@Override
	public LicenseeOrg selectByOrgId(int orgId) {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_LICENSEE_ORG_BY_ORG_ID_SQL);) {

			stmt.setInt(1, orgId);

			// The result set is not in the resource list; it is closed along with its statement
			// when the try block exits.
			ResultSet rs = stmt.executeQuery();
			return map(rs);
		} catch (Exception e) {
			s_logger.error("Failed to select org by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve licensee_org data");
		}
	}

	private static String SELECT_LICENSEE_ORG_BY_LICENSEE_NAME_SQL = "SELECT * from licensee_org where licensee_name = ?";

	@Override
	public LicenseeOrg selectByLicenseeName(String licenseeName) {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_LICENSEE_ORG_BY_LICENSEE_NAME_SQL);) {

			stmt.setString(1, licenseeName);

			ResultSet rs = stmt.executeQuery();
			return map(rs);
		} catch (Exception e) {
			s_logger.error("Failed to select org by licensee name - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve licensee_org data");
		}
	}

	private static String DELETE_LICENSEE_ORG_BY_ORG_ID_SQL = "DELETE from licensee_org where org_id = ?";

	@Override
	public void deleteByOrgId(int org_id) {
		try (Connection connection = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(DELETE_LICENSEE_ORG_BY_ORG_ID_SQL)) {

			statement.setInt(1, org_id);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't delete licensee_org data");
		}
	}

	private static String DELETE_ALL_ORG_SQL = "DELETE FROM licensee_org";

	@Override
	public void delete() {
		try (Connection connection = H2DBCreator.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(DELETE_ALL_ORG_SQL)) {

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, failed to delete all licensee_org");
		}
	}

	/**
	 * Advances the cursor exactly once, so a fresh result set yields its first row and an empty
	 * one yields null; callers must not call next before passing it in.
	 */
	protected static LicenseeOrg map(final ResultSet rs) throws Exception {
		LicenseeOrg org = null;

		if (rs.next()) {
				org = new LicenseeOrg();
				org.setOrgId(rs.getInt("org_id"));
				org.setLicensee_name(rs.getString("licensee_name"));
		}

		return org;
	}


	/**
	 * Walks every remaining row and returns an empty list, never null, when there are none.
	 */
	public static List<LicenseeOrg> mapAll(final ResultSet rs) throws Exception {
		List<LicenseeOrg> orgList = new ArrayList<>();

		while (rs.next()) {
			LicenseeOrg org;
			org = new LicenseeOrg();
			org.setOrgId(rs.getInt("org_id"));
			org.setLicensee_name(rs.getString("licensee_name"));
			orgList.add(org);
		}

		return orgList;
	}

	public static final Logger s_logger = LogManager.getLogger(LicenseeOrgResidentDAO.class);

}
