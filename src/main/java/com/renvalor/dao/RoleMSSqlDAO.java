/*
 * Implements RoleDAO against the role table over a SQL Server connection from MSSQLDBCreater,
 * opened and closed per call. Lookups by id or by role text go through map, which reads at most
 * one row and returns null when none matches; selectAll goes through mapAll. Errors inside the try
 * blocks are logged through the interface's s_logger and rethrown as IllegalStateException with a
 * fixed message, leaving the cause only in the log.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RoleMSSqlDAO implements RoleDAO {
    private static String INSERT_ROLE_SQL = "INSERT INTO role (role) VALUES (?)";
    @Override
    public void insert(Role role) {
        // Only the role text is forwarded; a null Role throws NullPointerException here, before
        // any connection is opened.
        insert(role.getRole());
    }
    
    @Override
    public void insert(String role) {
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {
            // The connection is already open and the check is inside the try, so an invalid role
            // surfaces as "couldn't insert role", not this message.
            if (!StringUtil.isValid(role) ) {
                throw new IllegalStateException("Role isn't valid!");
            }

            statement.setString(1, role);
            // Returns nothing, so callers do not learn the new role_id from this call.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert role. role: " + role + ". Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert role");
        }
    }
    
    private static String SELECT_ALL_ROLE_SQL = "SELECT * FROM role";
    @Override
    public List<Role> selectAll() {
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ResultSet resultSet = statement.executeQuery();
            // No rows gives an empty list, not null.
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select all roles due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't fetch all roles");
        }
    }
    
     private static String SELECT_ROLE_BY_ID_SQL = "SELECT * FROM role WHERE role_id = ?";
    @Override
    public Role selectById(int roleId) {
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ROLE_BY_ID_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {
            statement.setInt(1, roleId);
            ResultSet resultSet = statement.executeQuery();
            // Gives null when no role has this id.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select role by role_id: " + roleId + ", due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't fetch role");
        }
    }
     
    private static String SELECT_ROLE_BY_ROLE_SQL = "SELECT * FROM role WHERE role = ?";
    private static final String DELETE_ALL = "DELETE FROM role";
    @Override
    public Role selectByRole(String role) {
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ROLE_BY_ROLE_SQL, PreparedStatement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, role);
            ResultSet resultSet = statement.executeQuery();
            // Only the first matching row is mapped; no match gives null rather than an exception.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select role: " + role + ", due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't fetch role");
        }
    }
      
    @Override
    public void deleteAll() {
        // Called before connecting and outside the try, so anything it throws propagates unwrapped
        // and is not logged here.
        DBDeleteUtil.canDelete();
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {
            // Deletes every role row in one statement.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all records from role");
        }
    }

    /**
     * Moves the cursor forward once, reading at most the first row; needs role_id and role columns
     * in the result.
     */
    protected static Role map(ResultSet resultSet) throws Exception {
        Role role = null;
        if (resultSet.next()) {
            role = new Role();
            role.setRoleId(resultSet.getInt("role_id"));
            role.setRole(resultSet.getString("role"));
        }
        return role;
    }
    
    /**
     * Reads every remaining row into a Role, keeping result order; an empty result gives an empty
     * list.
     */
    protected static List<Role> mapAll(ResultSet resultSet) throws Exception {
        List<Role> roles = new ArrayList<>();
        while (resultSet.next()) {
            Role role = new Role();
            role.setRoleId(resultSet.getInt("role_id"));
            role.setRole(resultSet.getString("role"));
            roles.add(role);
        }
        return roles;
    }
}
