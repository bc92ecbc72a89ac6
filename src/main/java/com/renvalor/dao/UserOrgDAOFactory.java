/*
 * Returns a UserOrgDAO implementation chosen by DatabaseType.findUserOrgDB, building a new
 * instance on each call.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class UserOrgDAOFactory {

	/**
	 * Keeps the last instance built; for a type other than H2, POSTGRES or MYSQL it stays
	 * unchanged, so the earlier value or null is returned.
	 */
	public static UserOrgDAO userOrgDAO = null;
	
	public static UserOrgDAO getUserOrgDAO() {
		
		switch(DatabaseType.findUserOrgDB()) {
		
		case H2: userOrgDAO = new UserOrgResidentDAO(); break;
		case POSTGRES: userOrgDAO = new UserOrgPostgresDAO(); break;
		case MYSQL: userOrgDAO = new UserOrgDBDAO(); break;
		default: break;
		}
		return userOrgDAO;
	}

}
