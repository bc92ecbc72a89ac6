/*
 * Chooses the LicenseeOrgDAO implementation for the type DatabaseType.findUserOrgDB reports,
 * building a fresh instance on each call.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.LicenseeOrgDAO;
import com.renvalor.util.DatabaseType;

public class LicenseeOrgDAOFactory {

    private static LicenseeOrgDAO dao;
    
    public static LicenseeOrgDAO getLicenseeOrgDao() {

        switch(DatabaseType.findUserOrgDB()) {
            case POSTGRES:
                dao = new LicenseeOrgPostgresDAO();
                break;
            case H2:
                dao = new LicenseeOrgResidentDAO();
                break;
            case MSSQL:
                dao = new LicenseeOrgMSSqlDAO();
                break;
        }
        // If the type matches no case, this returns the previous call's instance, or null if none
        // was made.
        return dao;
    }

}
