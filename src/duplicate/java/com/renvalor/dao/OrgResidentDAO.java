/*
 * Stores and reads rows of the org table through JDBC against the connection handed out by the
 * H2DBCreator singleton. Every method that reaches the database opens its own connection and
 * prepared statement and closes them through try-with-resources, so calls share no state beyond
 * the static SQL strings. Single-row reads go through map, which keeps only the first row or
 * yields null, and list reads go through mapAll. Any failure is logged with sanitized brief
 * details and rethrown as an IllegalStateException carrying a fixed message. Two readers run SQL
 * text supplied by the caller instead of the constants here.
 */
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

public class OrgResidentDAO implements OrgDAO {

    public static final Logger s_logger = LogManager.getLogger(OrgResidentDAO.class);

    /********************** Insert SQL DML *************************************/
    private static String INSERT_ORG = "INSERT INTO org (org_name, yc_analysis_limit_id, is_idp_group, created_by, last_updated) "
            + "VALUES (?, ?, ?, ?, now())";

    /**
     * Unpacks the entity and delegates, so the name check and generated-key handling of the
     * four-argument overload apply here too.
     */
    @Override
    public int insert(Org org) {
        return insert(org.getOrgName(), org.getYcAnalysisLimitId(), org.isIdpGroup(), org.getCreatedBy());
    }

    /**
     * Returns the org_id the database generated for the new row; last_updated is filled by the
     * database's now() rather than by a bound parameter.
     */
    @Override
    public int insert(String orgName, int ycAnalysisLimitId, boolean isIdpGroup, int createdBy) {
        // The -1 is never returned in practice, because every path that does not assign a key ends
        // in an exception.
        int orgId = -1;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS);) {

            // An invalid name is rejected before anything is bound or executed; the exception
            // thrown below is caught by this method's own catch, so callers only ever see the
            // generic insert message and the specific reason reaches just the log.
            if (StringUtil.isValid(orgName)) {
                statement.setString(1, orgName);
                statement.setInt(2, ycAnalysisLimitId);
                statement.setBoolean(3, isIdpGroup);
                statement.setInt(4, createdBy);
                statement.execute();

                try (ResultSet resultSet = statement.getGeneratedKeys()) {
                    if (resultSet.next()) {
                        // Column 1 of the generated keys holds the new key, so if the table
                        // assigns 17 this method returns 17.
                        orgId = resultSet.getInt(1);
                    } else {
                        throw new IllegalStateException("Sorry, couldn't insert the org");
                    }
                }

            } else {
                throw new IllegalStateException("Org name isn't valid!");
            }

        } catch (Exception e) {
            s_logger.error("Failed to insert cloud. orgName: " + orgName + ". Due to:  " + ExceptionUtil
                    .dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't insert the org");
        }

        return orgId;
    }

    /********************* Select SQL DML **************************************/
    private static String SELECT_ORG_BY_ORG_ID_SQL = "SELECT * from org where org_id = ?";

    /**
     * Returns null when no row has this id; if several matched, only the first would be mapped.
     */
    @Override
    public Org selectByOrgId(int orgId) {
        Org result = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL);) {

            // Set the org id for parameterization
            statement.setInt(1, orgId);

            try (ResultSet resultSet = statement.executeQuery();) {

                result = map(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return result;
    }

    private static String SELECT_ORG_BY_ORG_NAME_SQL = "SELECT * from org where org_name = ?";
    private static final String SELECT_BY_CREATED_BY = "SELECT * from org where created_by = ?";
    /**
     * Takes two parameters, the creator id and the IdP-group flag, and is used only by
     * selectSSOTeamByCreatedBy.
     */
    private static final String SELECT_SSO_GROUP_BY_CREATED_BY = "SELECT * from org where created_by = ? and is_idp_group = ?";

    /**
     * Returns null when no org has this name; when several rows share the name, only the first one
     * the database returns is mapped.
     */
    @Override
    public Org selectByOrgName(String orgName) {
        Org result = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL);) {

            // Set the org name for parameterization
            statement.setString(1, orgName);

            try (ResultSet resultSet = statement.executeQuery();) {

                result = map(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by org name - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return result;
    }

    /**
     * Runs the caller's SQL exactly as given, with no parameters bound, and reads org_name from
     * its first row, so the query must select that column and decide by its own ordering which row
     * counts as latest. Returns null when the query yields no rows.
     */
    @Override
    public String selectLatestOrgName(String query) {
        String orgName = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(query);) {

            try (ResultSet resultSet = statement.executeQuery();) {

                if (resultSet.next()) {

                    orgName = resultSet.getString("org_name");

                }

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select latest org - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }

        return orgName;
    }

    /**
     * Also runs caller-supplied SQL verbatim and maps only its first row, so the query must return
     * every column map reads; null when nothing matches.
     */
    @Override
    public Org selectByCreatedBy(String query) {
        Org result = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(query);) {
            try (ResultSet resultSet = statement.executeQuery();) {

                result = map(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by created_by - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }

        return result;
    }

    /**
     * Returns an empty list, not null, when the creator owns no orgs, since mapAll always builds a
     * list.
     */
    @Override
    public List<Org> selectByCreatedBy(int createdBy) {
        List<Org> orgs = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_BY_CREATED_BY);) {

            statement.setInt(1, createdBy);

            try (ResultSet resultSet = statement.executeQuery();) {

                orgs = mapAll(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by created_by - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }

        return orgs;
    }

    /**
     * Narrows the creator's orgs by the is_idp_group flag; for example, arguments 5 and true give
     * only the IdP-group orgs created by user 5.
     */
    @Override
    public List<Org> selectSSOTeamByCreatedBy(int createdBy, boolean isIdpGroup) {
        List<Org> orgs = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_SSO_GROUP_BY_CREATED_BY);) {

            statement.setInt(1, createdBy);
            statement.setBoolean(2, isIdpGroup);

            try (ResultSet resultSet = statement.executeQuery();) {

                orgs = mapAll(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by created_by - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }

        return orgs;
    }

    private static String SELECT_ALL_ORG_SQL = "SELECT * from org";
    private static final String SELECT_ORG_ID_BY_ORG_NAME_QUERY = "SELECT org_id from org where org_name = ?";

    /**
     * No ORDER BY is applied, so the list follows whatever order the database returns; an empty
     * table gives an empty list.
     */
    @Override
    public List<Org> selectAll() {
        List<Org> orgs = null;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_SQL);) {

            try (ResultSet resultSet = statement.executeQuery();) {

                orgs = mapAll(resultSet);

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select all org - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return orgs;
    }

    /**
     * Returns 0 when no org has the name, which differs from the -1 placeholder used by insert;
     * only the first match is read.
     */
    @Override
    public int selectOrgIdByName(String orgName) {
        int orgId = 0;
        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_ID_BY_ORG_NAME_QUERY);) {
            statement.setString(1, orgName);
            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    orgId = resultSet.getInt("org_id");
                }

            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org_id by org_name - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org_id");
        }

        return orgId;
    }

    /************* Update SQL DML ***********************************************/
    private static String UPDATE_ORG_NAME_SQL_BY_ORGID = "UPDATE org set org_name = ?  WHERE org_id = ?";

    /**
     * Returns the count from executeUpdate, so 0 means no row had that id. Unlike insert, the new
     * name is not checked before it is written.
     */
    @Override
    public int updateOrgNameByOrgId(String orgName, int orgId) {
        int rowCount = 0;

        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID);) {

            statement.setString(1, orgName);
            statement.setInt(2, orgId);
            rowCount = statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error(
                    "Failed to update org name column " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't update org name column");
        }

        return rowCount;
    }

    /*************** Delete SQL DML **********************************************/
    private static String DELETE_ORG_BY_ORG_ID_SQL = "DELETE from org where org_id = ?";

    /**
     * Does not report whether a row matched, so deleting an id that does not exist completes
     * silently.
     */
    @Override
    public void deleteByOrgId(int orgId) {
        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL);) {

            // Set the org id for parameterization
            statement.setInt(1, orgId);

            // Execute the PreparedStatement
            statement.execute();

        } catch (Exception e) {
            s_logger.error(
                    "Failed to delete records by org id - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't delete org data");
        }
    }

    private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";

    /**
     * Removes every row of the org table in one statement.
     */
    @Override
    public void delete() {
        try (
                Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ORG_SQL);) {

            statement.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, failed to delete all org");
        }
    }

    /**
     * Advances the cursor exactly once, so the caller must pass a result set positioned before its
     * first row; any further rows are ignored and an empty set gives null.
     */
    protected static Org map(ResultSet resultSet) throws Exception {
        Org org = null;

        if (resultSet.next()) {
            org = new Org();
            org.setOrgId(resultSet.getInt("org_id"));
            org.setOrgName(resultSet.getString("org_name"));
            org.setCreatedBy(resultSet.getInt("created_by"));
            org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
            org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
        }

        return org;
    }

    /**
     * Drains all remaining rows into a new list and never returns null.
     */
    public static List<Org> mapAll(ResultSet resultSet) throws Exception {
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

    /**
     * The %s is replaced with one question mark per value before preparing, and the match is made
     * on org_name.
     */
    private static final String SELECT_BY_ORG_IDS = "SELECT * FROM org WHERE org_name IN (%s)";

    /**
     * Maps the given org names to their org_ids. A null or empty list returns an empty result
     * without touching the database, which also avoids building an empty IN clause that the SQL
     * would reject.
     */
    @Override
    public List<Integer> listByOrgIds(List<String> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }

        // For three names this builds "?,?,?", giving the query "SELECT * FROM org WHERE org_name
        // IN (?,?,?)".
        String placeholders = String.join(",", Collections.nCopies(orgIds.size(), "?"));

        String query = String.format(SELECT_BY_ORG_IDS, placeholders);

        List<Integer> orgIdList = null;
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement = cxn.prepareStatement(query)) {
            for (int i = 0; i < orgIds.size(); i++) {
                // JDBC parameters are 1-based, hence i + 1: the name at index 0 fills the first
                // placeholder.
                statement.setString(i + 1, orgIds.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // Names with no matching row are simply absent, so the result can be shorter than
                // the input, and its order follows the result set rather than the input list.
                List<Org> orgList = mapAll(resultSet);
                orgIdList = new ArrayList<>();
                for (Org org : orgList) {
                    orgIdList.add(org.getOrgId());
                }

            }
        } catch (Exception e) {
            s_logger.error(
                    "Failed to select org by org_ids - " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }
        return orgIdList;
    }
}
