/*
 * Reads and writes rows of the org table over JDBC, giving the OrgDAO operations for insert,
 * lookup by id, name or creator, rename and delete. Each method takes its own connection from
 * JDBCConnector and closes the connection, statement and result set through try-with-resources, so
 * calls share no state but the static SQL strings and the logger, and may run in any order.
 * Lookups that expect one row go through map, which reads at most the first row, while list
 * lookups go through mapAll. Failures are logged with ExceptionUtil details and rethrown as
 * IllegalStateException with a generic message.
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//* Populates implementation for actual SQL calls to org table
public class OrgDBDAO implements OrgDAO {

    public static final Logger s_logger = LogManager.getLogger(OrgDBDAO.class);

    public OrgDBDAO() { }

    /**
     * org_id is left out of the column list so the database generates it, and last_updated comes
     * from the database's now() rather than a bound value; the four placeholders are bound in
     * insert in the order name, limit id, idp flag, creator.
     */
    private static String INSERT_ORG = new StringBuilder()
        .append("INSERT INTO org (org_name, yc_analysis_limit_id, is_idp_group, created_by, last_updated) VALUES (?, ?, ?, ?, now())")
        .toString();

    @Override
    public int insert(Org org) {
        // Only these four fields are passed on, so any org id already set on the object is ignored
        // and the returned value is the newly generated one.
        return insert(org.getOrgName(), org.getYcAnalysisLimitId(), org.isIdpGroup(), org.getCreatedBy());
    }

    // inserts the org and returns its generated org id
    @Override
    public int insert(String orgName, int ycAnalysisLimitId, boolean isIdpGroup,int createdBy) {
        // Stays 0 only until a key is read; every path that reads no key ends in an exception, so
        // a normal return carries the generated id.
        int newOrgId = 0;
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement ps = cxn.prepareStatement(INSERT_ORG, Statement.RETURN_GENERATED_KEYS)) {

            // A name that StringUtil.isValid rejects never reaches the database, and the exception
            // thrown for it is caught by this method's own catch block.
            if (StringUtil.isValid(orgName)) {
                ps.setString(1, orgName);
                ps.setInt(2, ycAnalysisLimitId);
                ps.setBoolean(3, isIdpGroup);
                ps.setInt(4, createdBy);
                ps.execute();
                // RETURN_GENERATED_KEYS, requested when preparing the statement, is what makes the
                // first column of this result set the new org_id.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        newOrgId = rs.getInt(1);
                    } else {
                        throw new IllegalStateException("Sorry, couldn't insert the org");
                    }
                }
            } else {
                throw new IllegalStateException("Org name isn't valid!");
            }
        } catch (Exception e) {
            // The validation and missing-key exceptions are thrown inside the try, so they are
            // logged here too and replaced by the same message, and callers cannot tell an invalid
            // name from a database error.
            s_logger.error("Failed to insert cloud. orgName: " + orgName + ". Due to: " + " " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the org");
        }
        return newOrgId;
    }


    private static String SELECT_ORG_BY_ORG_ID_SQL = new StringBuilder()
        .append("SELECT * from org ")
        .append("where org_id = ?")
        .toString();

    // return org matching the org ID
    @Override
    public Org selectByOrgId(int orgId) {
        // Stays null when no org has the id, because map returns null on an empty result set;
        // callers must check for null rather than expect an exception.
        Org c = null;
        try (Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement ps = cxn.prepareStatement(SELECT_ORG_BY_ORG_ID_SQL);) {
            ps.setInt(1, orgId);
            try (ResultSet resultSet = ps.executeQuery();) {
                c = map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select org by org id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return c;
    }

    private static String SELECT_ORG_BY_ORG_NAME_SQL = new StringBuilder()
            .append("SELECT * from org ")
        .append("where org_name = ?")
        .toString();

    private static final String SELECT_BY_CREATED_BY = new StringBuilder()
        .append("SELECT * from org ")
        .append("where created_by = ?")
        .toString();

    private static final String SELECT_SSO_GROUP_BY_CREATED_BY = new StringBuilder()
        .append("SELECT * from org ")
        .append("where created_by = ? and is_idp_group = ?")
        .toString();

    private static final String SELECT_ORG_ID_BY_ORG_NAME_QUERY = new StringBuilder()
        .append("SELECT org_id from org ")
        .append("where org_name = ?")
        .toString();

    // return org matching the org name
    @Override
    public Org selectByOrgName(String orgName) {
        // If several rows share the name, map returns only the first one the database yields; with
        // none, null is returned.
        Org c = null;
        try (Connection cxn = JDBCConnector.getConnection();
                    PreparedStatement ps = cxn.prepareStatement(SELECT_ORG_BY_ORG_NAME_SQL);) {
            ps.setString(1, orgName);
            try (ResultSet resultSet = ps.executeQuery();) {
                c = map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select org by org name - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return c;
    }
    
    // returns the org name of the first row of the given query
    @Override
    public String selectLatestOrgName(String query) {
        // Runs the caller's SQL text as given, binding no parameters, and reads org_name from the
        // first row only, so the query must select an org_name column; with no rows the result is
        // null.
        String orgName = null;
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement ps = cxn.prepareStatement(query);) {
              try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { // Check if there's a row
                  orgName = rs.getString("org_name");
                }
              }
          } catch (Exception e) {
            s_logger.error("Failed to select latest org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
          }
        return orgName;
    }

    @Override
    public Org selectByCreatedBy(String query) {
        // No parameters are bound here: any created_by filter must already be written into the
        // caller's query text, which runs unchanged, and map returns the first row as an Org or
        // null if there is none.
        Org org = null;
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement ps = cxn.prepareStatement(query);) {
            try (ResultSet resultSet = ps.executeQuery();) {
                org = map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
        }
        return org;
    } 
    
    @Override
    public List<Org> selectByCreatedBy(int createdBy) {
      // An empty list, not null, is returned when the creator has no orgs, since mapAll yields an
      // empty list on no rows.
      List<Org> organizations = new ArrayList<>();
      try (Connection cxn = JDBCConnector.getConnection();
          PreparedStatement ps = cxn.prepareStatement(SELECT_BY_CREATED_BY);) {
          ps.setInt(1,createdBy);
          try (ResultSet resultSet = ps.executeQuery();) {
            organizations = mapAll(resultSet);
          }
      } catch (Exception e) {
          s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
          throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
      }
      return organizations;
    }
    
    @Override
    public List<Org> selectSSOTeamByCreatedBy(int createdBy, boolean isIdpGroup) {
      List<Org> organizations = new ArrayList<>();
      try (Connection cxn = JDBCConnector.getConnection();
          PreparedStatement ps = cxn.prepareStatement(SELECT_SSO_GROUP_BY_CREATED_BY);) {
          ps.setInt(1,createdBy);
          // The flag splits the creator's orgs by is_idp_group, so passing false returns only rows
          // whose is_idp_group is false.
          ps.setBoolean(2,isIdpGroup);
          try (ResultSet resultSet = ps.executeQuery();) {
            organizations = mapAll(resultSet);
          }
      } catch (Exception e) {
          s_logger.error("Failed to select org by created_by - " + ExceptionUtil.getDetails(e));
          throw new IllegalStateException("Sorry, couldn't retrieve org cloud");
      }
      return organizations;
    }
    
    @Override
    public int selectOrgIdByName(String orgName) {
      // 0 is returned when no row matches, with no exception.
      int orgId = 0;
      try (Connection cxn = JDBCConnector.getConnection();
          PreparedStatement ps = cxn.prepareStatement(SELECT_ORG_ID_BY_ORG_NAME_QUERY);) {
          ps.setString(1,orgName);
          try (ResultSet resultSet = ps.executeQuery();) {
              if (resultSet.next()) { // Check if there's a row
                orgId = resultSet.getInt("org_id");
              }
          }
      } catch (Exception e) {
          s_logger.error("Failed to select org_id by org_name - " + ExceptionUtil.getDetails(e));
          throw new IllegalStateException("Sorry, couldn't retrieve org_id");
      }
      return orgId;    
    }

    private static String SELECT_ALL_ORG_SQL = new StringBuilder()
        .append("SELECT * from org")
        .toString();

    // returns all org
    @Override
    public List<Org> selectAll() {
        // The whole table is read into one in-memory list.
        List<Org> orgList = new ArrayList<>();
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement ps = cxn.prepareStatement(SELECT_ALL_ORG_SQL);) {
            try (ResultSet resultSet = ps.executeQuery();) {
              orgList = mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve org data");
        }

        return orgList;
    }
    
    private static String UPDATE_ORG_NAME_SQL_BY_ORGID = new StringBuilder()
        .append("UPDATE org ")
        .append("set org_name = ? ")
        .append("WHERE org_id = ?")
        .toString();

    // updates org name for the given org id
    @Override
    public int updateOrgNameByOrgId(String orgName, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement ps = cxn.prepareStatement(UPDATE_ORG_NAME_SQL_BY_ORGID);) {

            ps.setString(1, orgName);
            ps.setInt(2, orgId);
            // Returns the affected row count, so 0 means no org had that id.
            return ps.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update org name column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update org name column");
        }
    }

    private static String DELETE_ORG_BY_ORG_ID_SQL = new StringBuilder()
        .append("DELETE from org ")
        .append("where org_id = ?")
        .toString();

    // delete org record by org id
    @Override
    public void deleteByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement ps = cxn.prepareStatement(DELETE_ORG_BY_ORG_ID_SQL);) {
            ps.setInt(1, orgId);
            // Deleting an id that does not exist affects no rows and raises no error.
            ps.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records by org id - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete org data");
        }
    }

    private static String DELETE_ALL_ORG_SQL = "DELETE FROM org";
    /**
     * The %s is filled in listByOrgIds with one ? per value, and the values are compared with
     * org_name.
     */
    private static final String SELECT_BY_ORG_IDS = "SELECT * FROM org WHERE org_name IN (%s)";

    // delete all org records
    @Override
    public void delete() {
        // Runs before any connection is opened, so the table-wide delete is reached only if this
        // call returns normally.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement ps = cxn.prepareStatement(DELETE_ALL_ORG_SQL);) {
            ps.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
                throw new IllegalStateException("Sorry, failed to delete all org");
        }
    }

    // mappers
    // map one record
    protected static Org map(ResultSet resultSet) throws Exception {
        // Advances the cursor once, so only the first row is mapped and later rows are ignored; a
        // result set with no rows gives null, and the last_updated column is never read.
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

    // map all results
    public static List<Org> mapAll(ResultSet resultSet) throws Exception {
        // Walks every remaining row, so an empty result gives an empty list; it reads the same
        // five columns as map, and a query lacking any of them makes the column lookup throw.
        List<Org> orgList = new ArrayList<>();
        while (resultSet.next()) {
            Org org = new Org();
            org.setOrgId(resultSet.getInt("org_id"));
            org.setOrgName(resultSet.getString("org_name"));
            org.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
            org.setIdpGroup(resultSet.getBoolean("is_idp_group"));
            org.setCreatedBy(resultSet.getInt("created_by"));
            orgList.add(org);
         }
        return orgList;
    }

    // returns the org ids of the orgs whose names are in the given list
    @Override
    public List<Integer> listByOrgIds(List<String> orgIds) {
      // Returns early on null or empty input, since an IN list with no placeholders would not be
      // valid SQL.
      if (orgIds == null || orgIds.isEmpty()) {
        return new ArrayList<>();
    }
      // For three names this builds "?,?,?", giving WHERE org_name IN (?,?,?); the values are
      // bound below, not spliced into the text.
      String placeholders = String.join(",", Collections.nCopies(orgIds.size(), "?"));
      String query = String.format(
        SELECT_BY_ORG_IDS,
        placeholders
      );
      try (Connection cxn = JDBCConnector.getConnection();
      PreparedStatement ps = cxn.prepareStatement(query)
  ) {
      for (int i = 0; i < orgIds.size(); i++) {
          // JDBC parameters are 1-based, so list index 0 goes to parameter 1.
          ps.setString(i + 1, orgIds.get(i));
      }
      try (ResultSet resultSet = ps.executeQuery()) {
          // Each matching row is mapped to a full Org and only its org_id is kept; names with no
          // match contribute nothing, so the list can be shorter than the input.
          return mapAll(resultSet).stream()
              .map(Org::getOrgId)
              .collect(Collectors.toList());
      }
  } catch (Exception e) {
      s_logger.error("Failed to select org by org_ids - " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve org data");
  }
    }
}
