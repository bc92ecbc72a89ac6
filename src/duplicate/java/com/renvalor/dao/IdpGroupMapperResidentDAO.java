/*
 * Stores and looks up rows of the idp_group_mapper table through connections from the H2DBCreator
 * singleton. It uses the same SQL text and the same row mapping as the Postgres variant, so the
 * table needs the same column names in both stores. Each public method opens and closes its own
 * connection. Any failure is logged and rethrown as an IllegalStateException with a fixed message.
 * map returns at most one entity, while mapAll collects every row.
 */
package com.renvalor.dao;

import com.renvalor.entity.IdpGroupMapper;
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

public class IdpGroupMapperResidentDAO implements IdpGroupMapperDAO{

    /**
     * Only three values are bound; the key column is filled by the database and modified_at by its
     * now() function at insert time.
     */
    private static final String INSERT_QUERY = "INSERT INTO idp_group_mapper (idp_group_name, org_id, modified_by, modified_at) VALUES (?, ?, ?, now())";
    private static final String SELECT_BY_IDP_GROUP_NAME = "SELECT * FROM idp_group_mapper WHERE idp_group_name = ?";
    private static final String DELETE_ALL = "DELETE FROM idp_group_mapper";

    /**
     * Forwards just the name, org id and modifier. Calling it with a null entity throws before the
     * try is reached, so that exception is not wrapped or logged here.
     */
    public void insert(IdpGroupMapper idpGroupMapper) {
        insert(idpGroupMapper.getIdpGroupName(), idpGroupMapper.getOrgId(), idpGroupMapper.getModifiedBy());
    }

    /**
     * The validation throws inside the try, so the catch below replaces its message with the
     * generic one. Callers cannot tell a rejected name or zero orgId apart from a database error.
     * Negative org ids and any modifiedBy value pass through.
     */
    public void insert(String idpGroupName, int orgId, int modifiedBy) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(IdpGroupMapperResidentDAO.INSERT_QUERY, Statement.RETURN_GENERATED_KEYS)) {
            if (!StringUtil.isValid(idpGroupName)) throw new IllegalStateException("IdP group name isn't valid!");
            if (orgId == 0) throw new IllegalStateException("Org id isn't valid!");
            statement.setString(1, idpGroupName);
            statement.setInt(2, orgId);
            statement.setInt(3, modifiedBy);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert idp_group_mapper. idpGroupName: " + idpGroupName  + ", orgId: " + orgId  + ", modifiedBy: " + modifiedBy + ". Due to:  " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)) );
            throw new IllegalStateException("Sorry, couldn't insert idp_group_mapper");
        }
    }

    /**
     * Yields null when no row matches, and otherwise only the first row in whatever order the
     * database returns.
     */
    public IdpGroupMapper selectByIdpGroupName(String idpGroupName) {
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(IdpGroupMapperResidentDAO.SELECT_BY_IDP_GROUP_NAME, Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, idpGroupName);
                ResultSet resultSet = statement.executeQuery();
                return map(resultSet);
        }
        catch (Exception e){
            s_logger.error("Failed to select idp_group_mapper by idp_group_name: "  + idpGroupName + ", due to:  " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)) );
            throw new IllegalStateException("Sorry, couldn't fetch idp_group_mapper");
        }
    }

    public void deleteAll() {
        // Called before the connection is opened and outside the try, so an exception from it
        // propagates unchanged and the table is left untouched.
        DBDeleteUtil.canDelete();
        try (Connection cxn = H2DBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(IdpGroupMapperResidentDAO.DELETE_ALL)
        ) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Sorry, failed to delete all records from idp_group_mapper");
        }
    }

    /**
     * Calls next() only once: the result is null for no rows, and extra rows are ignored.
     */
    protected static IdpGroupMapper map(ResultSet resultSet) throws Exception {
        IdpGroupMapper idpGroupMapper = null;

        if (resultSet.next()) {
            idpGroupMapper = new IdpGroupMapper();
            idpGroupMapper.setIdpGroupMapperId(resultSet.getInt("idp_group_mapper_id"));
            idpGroupMapper.setIdpGroupName(resultSet.getString("idp_group_name"));
            idpGroupMapper.setOrgId(resultSet.getInt("org_id"));
            idpGroupMapper.setModifiedBy(resultSet.getInt("modified_by"));
            idpGroupMapper.setModifiedAt(resultSet.getDate("modified_at"));
        }

        return idpGroupMapper;
    }

    /**
     * The list is created before the loop, so a result with no rows gives an empty list rather
     * than null.
     */
    protected static List<IdpGroupMapper> mapAll(ResultSet resultSet) throws Exception {
        List<IdpGroupMapper> idpGroupMappers = new ArrayList<>();

        while (resultSet.next()) {
            IdpGroupMapper idpGroupMapper = new IdpGroupMapper();
            idpGroupMapper.setIdpGroupMapperId(resultSet.getInt("idp_group_mapper_id"));
            idpGroupMapper.setIdpGroupName(resultSet.getString("idp_group_name"));
            idpGroupMapper.setOrgId(resultSet.getInt("org_id"));
            idpGroupMapper.setModifiedBy(resultSet.getInt("modified_by"));
            idpGroupMapper.setModifiedAt(resultSet.getDate("modified_at"));
            idpGroupMappers.add(idpGroupMapper);
        }

        return idpGroupMappers;
    }
}
