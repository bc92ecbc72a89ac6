/*
 * Builds a new RoleDAO for the configured database on each call; for an unlisted type the static
 * field keeps the previous instance, or null before any.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class RoleDAOFactory {
    private static RoleDAO roleDAO;
    public static RoleDAO getRoleDAO() {
        switch (DatabaseType.findUserDB()) {
            case H2 -> roleDAO = new RoleResidentDAO();
            case MSSQL -> roleDAO = new RoleMSSqlDAO();
            case MYSQL -> roleDAO = new RoleDBDAO();
            case POSTGRES -> roleDAO = new RolePostgresDAO();
            default -> {}
        }
        return roleDAO;
    }
}
