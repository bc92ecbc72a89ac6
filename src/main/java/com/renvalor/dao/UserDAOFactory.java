/*
 * Returns a new UserDAO for whatever DatabaseType.findUserDB() reports on each call; an unmatched
 * type returns the static field's previous value, possibly null.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class UserDAOFactory {

	public static UserDAO userDAO;
	
	public static UserDAO getUserDAO() {
		
		switch (DatabaseType.findUserDB()) {
			case H2: userDAO = new UserResidentDAO();
			break;
			case MSSQL: userDAO = new UserMSSqlDAO();
			break;
			case MYSQL: userDAO = new UserDBDAO();
			break;
			case POSTGRES: userDAO = new UserPostgresDAO();
			break;
			default:
			break;
		}
		return userDAO;
	}
}
