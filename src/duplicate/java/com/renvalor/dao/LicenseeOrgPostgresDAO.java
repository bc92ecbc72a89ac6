/*
 * Reads and writes licensee_org rows (org_id, licensee_name) on a connection from
 * PostgresDBCreator, with the same statements and control flow as the SQL Server variant. Each
 * method opens and closes its own connection and statement, so no state is kept between calls.
 * Lookups return one mapped LicenseeOrg or null, and mapAll is there for multi-row results. Errors
 * are logged in brief form, passed through ExceptionUtil.dbLogSanitization, and then replaced by
 * IllegalStateException, except when dropping the table.
 */
package com.renvalor.dao;

import com.renvalor.entity.LicenseeOrg;
import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.framework.connector.PostgresDBCreator;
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

public class LicenseeOrgPostgresDAO implements LicenseeOrgDAO {
	
	public static final Logger s_logger = LogManager.getLogger(LicenseeOrgPostgresDAO.class);
	private static String INSERT_LICENSEE_ORG = "INSERT INTO licensee_org (org_id, licensee_name) VALUES (?, ?)";
	
	@Override
	public int insert(LicenseeOrg licenseeOrg) {
		// Delegates to the two-argument insert so the entity and raw-value paths share one set of
		// checks.
		return insert(licenseeOrg.getOrgId(), licenseeOrg.getLicensee_name());
	}

	@Override
	public int insert(int orgId, String licenseeName) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(INSERT_LICENSEE_ORG, 
				Statement.RETURN_GENERATED_KEYS)) {
	        // These throws land in the catch below, so a caller passing orgId 0 or a name rejected
	        // by StringUtil.isValid sees only the generic insert failure. The specific reason
	        // appears only in the log.
	        if (orgId == 0) {
	             throw new IllegalStateException("Org id isn't valid!");
	        }
	        if (!StringUtil.isValid(licenseeName)) {
	        	throw new IllegalStateException("Licensee name isn't valid!");
	        }
	        statement.setInt(1, orgId);
	        statement.setString(2, licenseeName);
	        statement.execute();
	        // The generated key read here becomes the return value. If the driver returns no key
	        // row, the method throws instead of reporting success.
	        try(ResultSet generatedKeys = statement.getGeneratedKeys()) {
	            if (generatedKeys.next()) {
	               return generatedKeys.getInt(1);
	            } else {
	               throw new IllegalStateException("Sorry, couldn't insert the licensee_org");
	            }
	        }
		} catch(Exception ex) {
			// Logs the licensee name together with getBriefDetails output after dbLogSanitization,
			// then discards the original exception.
			s_logger.error("Failed to insert data in licensee_org. licenseeName: " + licenseeName + ". Due to:  " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
			throw new IllegalStateException("Sorry, couldn't insert the licensee_org");
		}
	}
	
	private static String SELECT_LICENSEE_ORG_BY_ORG_ID_SQL = "SELECT * from licensee_org where org_id = ?";

	@Override
	public LicenseeOrg selectByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_LICENSEE_ORG_BY_ORG_ID_SQL)) {
	        statement.setInt(1, orgId);
	        ResultSet resultSet = statement.executeQuery();
	        // Yields the first matching row, or null when org_id matches nothing; any further
	        // matches are ignored.
	        return map(resultSet);
		} catch(Exception ex) {
			s_logger.error("Failed to select org by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
			throw new IllegalStateException("Sorry, couldn't retrieve licensee_org data");
		}
	}

	private static String SELECT_LICENSEE_ORG_BY_LICENSEE_NAME_SQL = "SELECT * from licensee_org where licensee_name = ?";
	
	@Override
	public LicenseeOrg selectByLicenseeName(String licenseeName) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_LICENSEE_ORG_BY_LICENSEE_NAME_SQL)) {
	        // The name is bound as a parameter and compared with equality. The same first-row and
	        // null-on-miss rules apply.
	        statement.setString(1, licenseeName);
	        ResultSet resultSet = statement.executeQuery();
	        return map(resultSet);
		} catch(Exception ex) {
			s_logger.error("Failed to select org by licensee name - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
			throw new IllegalStateException("Sorry, couldn't retrieve licensee_org data");
		}
	}

	private static String DELETE_LICENSEE_ORG_BY_ORG_ID_SQL = "DELETE from licensee_org where org_id = ?";
	
	@Override
	public void deleteByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(DELETE_LICENSEE_ORG_BY_ORG_ID_SQL)) {
	        statement.setInt(1, orgId);
	        // Deleting an org_id that has no rows completes without error.
	        statement.execute();
		} catch(Exception ex) {
			s_logger.error("Failed to delete records by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
			throw new IllegalStateException("Sorry, couldn't delete licensee_org data");
		}
	}

	private static String DELETE_ALL_ORG_SQL = "DELETE FROM licensee_org";
	
	@Override
	public void delete() {
		// Invoked ahead of the try, so an exception from it propagates without this method's
		// logging and before any connection is opened.
		DBDeleteUtil.canDelete();
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ORG_SQL)) {
			statement.execute();
		} catch(Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
			throw new IllegalStateException("Sorry, failed to delete all licensee_org");
		}
		

	}
	
	/**
	 * A single next() call, so at most one entity is built. For example, an empty result returns
	 * null, and a three-row result maps only the first row.
	 */
	protected static LicenseeOrg map(ResultSet resultSet) throws Exception {
        LicenseeOrg licenseeOrg = null;
        if (resultSet.next()) {
    		licenseeOrg = new LicenseeOrg();
    		licenseeOrg.setOrgId(resultSet.getInt("org_id"));
    		licenseeOrg.setLicensee_name(resultSet.getString("licensee_name"));
    	}
		return licenseeOrg;
	}
	
	/**
	 * Walks the cursor to its end, adding one entity per row; with no rows it returns an empty,
	 * non-null list.
	 */
	public static List<LicenseeOrg> mapAll(ResultSet resultSet) throws Exception {
		List<LicenseeOrg> licenseeOrgs = new ArrayList<>();
		while (resultSet.next()) {
			LicenseeOrg licenseeOrg = new LicenseeOrg();
    		licenseeOrg.setOrgId(resultSet.getInt("org_id"));
    		licenseeOrg.setLicensee_name(resultSet.getString("licensee_name"));
    		licenseeOrgs.add(licenseeOrg);
		}
		return licenseeOrgs;
	}
	
	private static String DROP_ALL_SQL = "DROP TABLE licensee_org";

	public void dropTable() {
		// Same pre-check as delete. Unlike delete, failures after this point are never reported.
		DBDeleteUtil.canDelete();
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(DROP_ALL_SQL)) {
			statement.execute();
		} catch(Exception ex) {
			// failures while dropping the table are ignored
		}
	}

}
