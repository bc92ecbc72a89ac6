/*
 * Chooses an OrgDAO from DatabaseType.findTeamsDB, creating a new instance on each call and also
 * storing it in the static orgDao field.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class OrgDAOFactory {
	
	public static OrgDAO orgDao;
	
	public static OrgDAO getOrgDAO() {
		switch (DatabaseType.findTeamsDB()) {
		case H2:
			orgDao = new OrgResidentDAO();
			break;
		case MSSQL:
			orgDao = new OrgResidentDAOMSSql();
			break;
		case MYSQL:
			orgDao = new OrgDBDAO();
			break;
		case POSTGRES:
			orgDao = new OrgPostgresDAO();
			break;

		// An unmatched type leaves orgDao unchanged, so the earlier instance is returned, or null
		// if none was ever built.
		default:
			break;
		}
		return orgDao;
	}

}
