/*
 * Chooses DAO implementations from the database types that DatabaseType reports.
 */
package com.renvalor.util;

import com.renvalor.dao.LicenseeOrgMSSqlDAO;
import com.renvalor.dao.LicenseeOrgPostgresDAO;
import com.renvalor.dao.LicenseeOrgResidentDAO;
import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDBDAO;
import com.renvalor.dao.OrgResidentDAO;
import com.renvalor.dao.OrgResidentDAOMSSql;
import com.renvalor.framework.connector.LicenseeOrgDAO;

public class DAOFactory {
	private static LicenseeOrgDAO iLicenseeOrg;

	/**
	 * Returns a new DAO on every call based on DatabaseType.findTeamsDB(); POSTGRES and any
	 * unlisted type throw UnsupportedOperationException.
	 */
	public static OrgDAO getTeamsDAO() {

		switch (DatabaseType.findTeamsDB()) {
		case MSSQL:
			return new OrgResidentDAOMSSql();
		case MYSQL:
			return new OrgDBDAO();
		case POSTGRES:
			throw new UnsupportedOperationException("PostGres DB is not supported!");
		case H2:
			return new OrgResidentDAO();
		default:
			throw new UnsupportedOperationException("Unable to select DB for this feature");
		}
	}

	/**
	 * Stores the chosen implementation in the static iLicenseeOrg and returns it. MYSQL throws,
	 * and an unlisted type falls to default and leaves the field as it was, so the result is the
	 * DAO an earlier call stored, or null if none has been stored.
	 */
	public static LicenseeOrgDAO getLicenseeOrg() {

		switch (DatabaseType.findLicenseeDB()) {
		case MSSQL:
			iLicenseeOrg = new LicenseeOrgMSSqlDAO();
			break;
		case MYSQL:
			throw new UnsupportedOperationException("Mysql DB is not supported!");
		case POSTGRES:
			iLicenseeOrg = new LicenseeOrgPostgresDAO();
			break;
		case H2:
			iLicenseeOrg = new LicenseeOrgResidentDAO();
			break;
		default:
			break;
		}
		return iLicenseeOrg;
	}
}
