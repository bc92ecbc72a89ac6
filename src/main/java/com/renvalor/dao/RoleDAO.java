/*
 * Declares the role-table operations each database-specific DAO implements; implementations log
 * through the shared s_logger constant instead of declaring their own.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface RoleDAO {
    public static final Logger s_logger = LogManager.getLogger(RoleDAO.class);        
    void insert(Role role);
    void insert(String role);
    List<Role> selectAll();
    Role selectById(int roleId);
    Role selectByRole(String role);
    void deleteAll();
}
