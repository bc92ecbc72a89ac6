/*
 * Picks the YCAnalysisLimitDAO implementation that matches the database type reported by
 * DatabaseType.findLicenseeDB.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class YCAnalysisLimitDAOFactory 
{
	private static YCAnalysisLimitDAO ycAnalysisLimitDAO;

	public static YCAnalysisLimitDAO getYCAnalysisLimitDAO()
	{
		switch(DatabaseType.findLicenseeDB())
		{
		case H2: ycAnalysisLimitDAO = new YCAnalysisLimitResidentDAO();
		break;
		case MSSQL: ycAnalysisLimitDAO = new YcAnalysisLimitMSSqlDAO();
		break;
		case MYSQL: ycAnalysisLimitDAO = new YCAnalysisLimitDBDAO();
		break;
		case POSTGRES: ycAnalysisLimitDAO = new YcAnalysisLimitPostgresDAO();
		break;
		// Each call stores a new instance in the shared static field. An unmatched type leaves the
		// field unchanged, returning the previous instance, or null if none was ever set.
		default:
			break;
		}
		return ycAnalysisLimitDAO;
	}
}
