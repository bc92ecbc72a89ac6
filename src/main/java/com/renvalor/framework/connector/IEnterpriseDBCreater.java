package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Contract for creating, altering and seeding tables of the enterprise database. Of these setup
 * methods only alterYcApplogMyPatternTable and alterYCIncidentsInfoTableSummaryColumn declare
 * SQLException; the rest declare no checked exception.
 */
public interface IEnterpriseDBCreater {
	
	/**
	 * Callers must handle ClassNotFoundException as well as SQLException.
	 */
	Connection getConnection(
		) throws ClassNotFoundException, SQLException;
	
	boolean isConfigPresent();

	/**
	 * Create customer and License table
	 */
	void initCredentials(
		);

	/**
	 * Create user_login table in enterpisedb
	 */
	void createUserTable(
		);
	
	/**
	 * Create seat license tracker table in enterpisedb
	 */
	void createSeatLicenseTrackerTable(
		);
	
	/**
	 * Create YC analysis limit table
	 */
	void createYCAnalysisLimitTable(
		);

	/**
	 * CREATE ORG Table
	 */
	void createOrgTable();
	
	/**
	 * CREATE USER ORG Table
	 */
	void createUserOrgTable();
	
	/**
	 * Table used for Idp Group mapping
	 */
	void createIdpGroupMapperTable(
		) ;

	/**
	 * Create licensee_org table in enterpisedb
	 */
	void createLicenseeOrgTable(
		);
	
	/**
	 * Create YC_ERROR_LOG TABLE
	 */
	void createLogErrorTable(
		);

	/**
	 * Create YC incidents info table
	 */
	void createYCIncidentsInfoTable();

	public void createKeyValueTable();
	/**
	 * In case we made updates
	 */
	void alterYCIncidentsInfoTable();
	
	void createM3MetricsTables();

	void createRole();

	void insertRoles();
	
	void updateUserOrg();
	
	void createIndex(String tableName, String columnName);
	
	void createAppLogMyPatternTable();
	
	void alterYcApplogMyPatternTable() throws SQLException;
	
	void alterYCIncidentsInfoTableSummaryColumn() throws SQLException;
	
	void updateOrg();
	
	void createConversationsTable();
	
	void ybConversationsTableUpdates();

	void createMessagesTable();
	
	void ybMessagesTableUpdates();

	void createDocumentTable();

	void updateYbDocumentTable();
	
}
