package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.H2DBCreator;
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

/**
 * API Access for accessing org entity. DB connection is obtained from
 * H2DBCreator.
 * This class should contain only the CRUD operations. Business logic should be
 * done at the application level.
 *
 */
public class OrgResidentDAO implements OrgDAO {

	/**
	 * Instance of logger
	 */
	public static final Logger s_logger = LogManager.getLogger(OrgResidentDAO.class);

	/**
	 * last_updated is filled by the database's now(), so only the first four columns are bound, in
	 * the order listed.
	 */
	private static String INSERT_ORG = "INSERT INTO org (org_name, yc_analysis_limit_id, is_idp_group, created_by, last_updated) VALUES (?, ?, ?, ?, now())";

	/**
	 * Insert org into database. 
	 *
	 * @param pojo POJO
	 * @return org id
	 */
	@Override
	public int insert(Org pojo) {
		return insert(pojo.getOrgName(), pojo.getYcAnalysisLimitId(), pojo.isIdpGroup(), pojo.getCreatedBy());
	}

	/**
	 * Insert org into database. This is where the direct database
	 * implementation is done.
	 *
	 * @param orgName org_name
	 * @param ycAnalysisLimitId yc_analysis_limit_id
	 * @param isIdpGroup if it is an IdP group
	 * @param createdBy user who creates those rows
	 * @return org_id
	 */
	@Override
	public int insert(String orgName, int ycAnalysisLimitId, boolean isIdpGroup, int createdBy) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS)) {
			
			if(StringUtil.isValid(orgName)) {
				statement.setString(1, orgName);
				statement.setInt(2, ycAnalysisLimitId);
				statement.setBoolean(3, isIdpGroup);
				statement.setInt(4, createdBy);
				statement.execute();

				// org_id comes back as the first generated key, which relies on
				// RETURN_GENERATED_KEYS in the prepareStatement call above.
				try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						return generatedKeys.getInt(1);
					}
					else {
						throw new IllegalStateException("Sorry, couldn't insert the org");
					}
				}
				
			}
			else {
				// This is thrown inside the try, so the catch below logs it and replaces it with
				// the generic "couldn't insert" message. Callers never see this text.
				throw new IllegalStateException("Org name isn't valid!");
			}

		}
		catch(Exception e) {
			s_logger.error("Failed to insert cloud. orgName: " + orgName + ". Due to:  "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't insert the org");
		}

	}
	
	private static String SELECT_ORG_BY_ORG_ID_SQL = "SELECT * from org where org_id = ?";
	
	/**
	 * Select an org from database by org_id. Retrieves first 
	 * org object if found otherwise null.
	 *
	 * @param primaryKey org id
	 * @return POJO
	 */
	@Override
	public Org selectByOrgId(int primaryKey) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL)) {
			statement.setInt(1, primaryKey);
			try (ResultSet resultSet = statement.executeQuery()) {
				// map reads at most one row, so extra matches are ignored and null comes back when
				// nothing matches.
				return map(resultSet);
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by org id - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}
	
	private static String SELECT_ORG_BY_ORG_NAME_SQL = "SELECT * from org where org_name = ?";
	
	/**
	 * Select an org from database by org name. Retrieves first
	 * org object if found otherwise null.
	 *
	 * @param orgName org_name
	 * @return POJO
	 */
	@Override
	public Org selectByOrgName(String orgName) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL)) {
			statement.setString(1, orgName);
			try (ResultSet resultSet = statement.executeQuery()) {
				// org_name is matched exactly. With duplicate names only the first row returned is
				// kept, and without ORDER BY that row is not fixed.
				return map(resultSet);
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by org name - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}
	
	/**
	 * Select the org name of the first row returned by the given query.
	 *
	 * @param queryString queryString to perform SELECT
	 * @return org name, or null if no row was found
	 */
	@Override
	public String selectLatestOrgName(String queryString) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(queryString);
			 ResultSet resultSet = statement.executeQuery()) {

			// Which row counts as latest depends wholly on the ordering inside queryString. The
			// query must also return an org_name column.
			return (resultSet.next()) ? resultSet.getString("org_name") : null;
		}
		catch(Exception e) {
			s_logger.error("Failed to select latest org - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	/**
	 * Select Org from database by the given query.
	 *
	 * @param queryString queryString to perform SELECT
	 * @return POJO
	 */
	@Override
	public Org selectByCreatedBy(String queryString) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(queryString);
			 ResultSet resultSet = statement.executeQuery()) {

			// Only the first row of the given query is mapped. The query must return org_id,
			// org_name, created_by, yc_analysis_limit_id and is_idp_group, or map throws.
			return map(resultSet);
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by created_by - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	private static final String SELECT_BY_CREATED_BY = "SELECT * from org where created_by = ?";
	private static final String SELECT_SSO_GROUP_BY_CREATED_BY = "SELECT * from org where created_by = ? and is_idp_group = ?";
	
	/**
	 * Select Org by created_by from database.
	 *
	 * @param createdBy user
	 * @return list of POJO
	 */
	@Override
	public List<Org> selectByCreatedBy(int createdBy) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_BY_CREATED_BY)) {
			statement.setInt(1, createdBy);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by created_by - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	/**
	 * Select orgs by created_by and is_idp_group from database.
	 *
	 * @param createdBy user
	 * @param isIdpGroup is it idp group
	 * @return list of POJO
	 */
	@Override
	public List<Org> selectSSOTeamByCreatedBy(int createdBy, boolean isIdpGroup) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_SSO_GROUP_BY_CREATED_BY)) {
			statement.setInt(1, createdBy);
			statement.setBoolean(2, isIdpGroup);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by created_by - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
		}
	}
	
	private static String SELECT_ALL_ORG_SQL = "SELECT * from org";
	
	/**
	 * Retrieve all the rows present in org table.
	 *
	 * @return list of POJOs
	 */
	@Override
	public List<Org> selectAll() {
		try(Connection cxn = H2DBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_SQL);
			ResultSet resultSet = statement.executeQuery()) {

			return mapAll(resultSet);			
		}
		catch(Exception e) {
			s_logger.error("Failed to select all org - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}

	/**
	 * Retrieve the org id for the given org_name.
	 *
	 * @return org_id, or 0 if not found
	 */
	@Override
	public int selectOrgIdByName(String orgName) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_ID_BY_ORG_NAME_QUERY)) {
			statement.setString(1, orgName);

			// This stays 0 when no row matches, so 0 is the "not found" result.
			int primaryKey = 0;
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					primaryKey = resultSet.getInt("org_id");
				}
			}
			return primaryKey;
		}
		catch(Exception e) {
			s_logger.error("Failed to select org_id by org_name - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org_id");
		}
	}
	
	private static final String SELECT_ORG_ID_BY_ORG_NAME_QUERY = "SELECT org_id from org where org_name = ?";
	
	/**
	 * Update org name column by passing org_id.
	 *
	 * @param orgNameToUpdate new org name
	 * @param orgId org id
	 * @return updated row count.
	 */
	@Override
	public int updateOrgNameByOrgId(String orgNameToUpdate, int orgId) {
		try(Connection cxn = H2DBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID)) {
			statement.setString(1, orgNameToUpdate);
			statement.setInt(2, orgId);

			// This returns 0 when no org has this id, and no exception is raised for that case.
			return statement.executeUpdate();			
		}
		catch(Exception e) {
			s_logger.error("Failed to update org name column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't update org name column");
		}
	}
	
	private static String UPDATE_ORG_NAME_SQL_BY_ORGID = "UPDATE org set org_name = ?  WHERE org_id = ?";
	
	
	private static String DELETE_ORG_BY_ORG_ID_SQL = "DELETE from org where org_id = ?";
	
	/**
	 * Delete org rows from database by org id.
	 *
	 * @param primaryKey org id
	 */
	@Override
	public void deleteByOrgId(int primaryKey) {
		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL)) {
			statement.setInt(1, primaryKey);
			// Deleting an id that has no row completes without error.
			statement.execute();
		}
		catch(Exception e) {
			s_logger.error("Failed to delete records by org id - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't delete org data");
		}
	}
	
	private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";
	private static final String SELECT_BY_ORG_IDS = "SELECT * FROM org WHERE org_name IN (%s)";
	
	/**
	 * Removes every row in org, with no filter.
	 */
	@Override
	public void delete() {
		
		try(Connection cxn = H2DBCreator.getInstance().getConnection();
			PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ORG_SQL)) {
			statement.execute();
		}
		catch(Exception e) {
			s_logger.error("Failed to delete records: "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, failed to delete all org");
		}
	}

	/**
	 * Map method for populating POJO fields. If there are any new column
	 * that needs to be added to this class, then append this method.
	 *
	 * @param resultSet query result
	 * @return POJO populated with values, or null if there is no row
	 * @throws Exception if reading the result set fails
	 */
	protected static Org map(ResultSet resultSet) throws Exception {
		Org org = null;

		// next() advances the cursor, so calling map again on the same result set would return the
		// following row.
		if (resultSet.next()) {

			org = new Org();

			org.setOrgId(resultSet.getInt("org_id"));
			org.setOrgName(resultSet.getString("org_name"));
			org.setCreatedBy(resultSet.getInt("created_by"));
			// getInt on a SQL NULL gives 0 and getBoolean gives false, so null columns cannot be
			// told apart from those values.
			org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
			org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
		}
		return org;
	}
	
	/**
	 * Map method for populating all POJOs fields. If there are any new column
	 * that needs to be added to this class, then append this method.
	 *
	 * @param resultSet query result
	 * @return list of POJOs populated with values
	 * @throws Exception if reading the result set fails
	 */
	public static List<Org> mapAll(ResultSet resultSet) throws Exception {
		// The list is never null; an empty result gives an empty list.
		List<Org> orgs = new ArrayList<>();
		while (resultSet.next()) {
			Org org = new Org();
			org.setOrgId(resultSet.getInt("org_id"));
			org.setOrgName(resultSet.getString("org_name"));
			org.setCreatedBy(resultSet.getInt("created_by"));
			org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
			org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
			orgs.add(org);
		}
		return orgs;
	}

	@Override
	public List<Integer> listByOrgIds(List<String> objectIds) {
		// Returning early also avoids building "IN ()", which is not valid SQL.
		if(objectIds == null || objectIds.isEmpty())  return new ArrayList<>();

		// One placeholder per entry. For example, three entries give "?,?,?" and the query "SELECT
		// * FROM org WHERE org_name IN (?,?,?)".
		String placeholders = String.join(",", Collections.nCopies(objectIds.size(), "?"));
		String query = String.format(SELECT_BY_ORG_IDS, placeholders);

		try (Connection cxn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement statement = cxn.prepareStatement(query)) {

			for (int i = 0; i < objectIds.size(); i++) {
				// The bound values are compared with org_name, not org_id, so the list must hold
				// org names.
				statement.setString(i + 1, objectIds.get(i));
			}

			try (ResultSet resultSet = statement.executeQuery()) {
				// The ids follow database order, not input order. Names with no matching row are
				// skipped, and a name given twice still yields one id per matching row.
				List<Org> orgs = mapAll(resultSet);
				List<Integer> orgIds = new ArrayList<>();
				for(Org o : orgs){
					orgIds.add(o.getOrgId());
				}
				return orgIds;
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to select org by org_ids - "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
			throw new IllegalStateException("Sorry, couldn't retrieve org data");
		}
	}
}
