/*
 * Chooses the DashboardDAO implementation from DatabaseType.findCalendarDB(): H2, MYSQL and MSSQL
 * each map to their own class, while POSTGRES and any other value throw
 * UnsupportedOperationException. A new instance is built on every call.
 */
package com.renvalor.dao.mydashboard;

import com.renvalor.util.DatabaseType;

public class DashboardDAOFactory {

    public static DashboardDAO getDashboardDAO(){

        switch (DatabaseType.findCalendarDB()){
            case H2 : return new DashboardResidentDAO();
            case MYSQL: return new DashboardDBDAO();
            case MSSQL: return new DashBoardMSSqlDAO();
            case POSTGRES: throw new UnsupportedOperationException("PostGres DB is not supported!") ;
            default:
                throw new UnsupportedOperationException("Unable to select DB for this feature");
        }
    }

}
