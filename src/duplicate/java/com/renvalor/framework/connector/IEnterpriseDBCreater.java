package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface is designed to handle the comprehensive setup of the database and tables needed for the Enterprise
 * version. The interface defines a set of methods that cover various aspects of database setup, including connection
 * management, credential handling, configuration validation, and the creation of multiple tables. This ensures a
 * structured and modular approach to database initialization and management.
 */
public interface IEnterpriseDBCreater {

	/**
	 * Throws ClassNotFoundException as well as SQLException, so callers must handle a missing JDBC
	 * driver class separately from database errors.
	 */
	public Connection getConnection() throws ClassNotFoundException, SQLException;

	public boolean isConfigPresent();

	public void initCredentials();

	public void createUserTable();

	public void createSeatLicenseTrackerTable();

	public void createYCAnalysisLimitTable();

	public void createOrgTable();

	public void createUserOrgTable();

	public void createIdpGroupMapperTable();

	public void createLicenseeOrgTable();

	public void createLogErrorTable();

	public void createYCIncidentsInfoTable();
	
	public void createKeyValueTable();
	
	public void alterYCIncidentsInfoTable();

	public void createM3MetricsTables();

	public void createRole();
	
	public void insertRoles();

	public void updateUserOrg();

	/**
	 * Takes the table and index names as plain strings; the caller must pass names that already
	 * match the schema.
	 */
	public void createIndex(String tableName, String indexName);

	public void createAppLogMyPatternTable();

	/**
	 * Unlike most setup steps here, this alter step and the one below throw SQLException to the
	 * caller.
	 */
	public void alterYcApplogMyPatternTable() throws SQLException;

	public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException;

	public void updateOrg();
	
	public void createConversationsTable();

	public void createMessagesTable();
	
	public void createDocumentTable();
}
