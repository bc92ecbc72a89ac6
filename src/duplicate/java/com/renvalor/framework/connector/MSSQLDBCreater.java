/*
 * Creates and reuses a lazily built, static HikariCP pool for Microsoft SQL Server and runs
 * table-setup statements that skip any table that already exists. Credentials are read from
 * mssql-connector.xml by initCredentials into static fields, and buildDataSource reads those
 * fields only once, when it first builds the pool, so credentials must be loaded before the first
 * getConnection. Most table methods borrow their own pooled connection in try-with-resources, run
 * their DDL, and log any exception instead of rethrowing it, so a failed step does not stop the
 * steps after it. Foreign keys set the order: user_ee, then yc_analysis_limit, then org, then
 * user_org, licensee_org and idp_group_mapper. The role table and its rows must exist before
 * updateUserOrg runs.
 */
package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MSSQLDBCreater extends EnterpriseDBCreater
{
	private static final Logger s_logger = LogManager.getLogger(MSSQLDBCreater.class);
	/**
	 * Both initCredentials and isMSSQLConfigured load this file, each on its own.
	 */
	public static final String CONNECTOR_PROPERTIES_LOCATION = "mssql-connector.xml";
	/**
	 * Keys looked up in the loaded Properties to fill the three credential fields below.
	 */
	public static final String MSSQL_URL = "SQL_URL";
	public static final String MSSQL_USER = "SQL_USER";
	public static final String MSSQL_PASSWORD = "SQL_PASSWORD";
	/**
	 * Static, so every instance shares these credentials; buildDataSource reads them only when the
	 * pool is first built, so later changes do not reach an existing pool.
	 */
	private static String dbURL;
	private static String dbUser;
	private static String dbPassword;
	private static MSSQLDBCreater mssqlDBCreater;
	
	/**
	 * Private, so instances come only from getInstance; it runs the inherited init() on each
	 * construction, which means the first call after start-up or after reset().
	 */
	private MSSQLDBCreater()
	{
		init();
	}
	
	public static MSSQLDBCreater getInstance()
	{
		// The outer check skips the lock once the instance exists; the inner check, done under the
		// class lock, stops a second thread that also passed the outer check from constructing
		// another instance.
		if(mssqlDBCreater == null)
		{
			synchronized(MSSQLDBCreater.class)
			{
				if(mssqlDBCreater == null)
				{
					mssqlDBCreater = new MSSQLDBCreater();
				}
			}
		}
		return mssqlDBCreater;
	}
	
	/**
	 * Sets the flag to FALSE rather than null, so isMSSQLConfigured() then returns false without
	 * rereading the file. The static pool is not cleared, so the next getConnection keeps using
	 * the existing pool.
	 */
	public static void reset()
	{
		mssqlDBCreater = null;
		isMSSQLConfigured = Boolean.FALSE;
	}
	
	/**
	 * Stays null until initCredentials gets a non-null result from FileUtil; isConfigPresent
	 * reports only whether that field is non-null.
	 */
	public static Properties msSqlProperties = null;
	
	@Override
	public void initCredentials()
	{
		msSqlProperties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
		// A null load leaves the credential fields as they were, which is null on first use.
		if (msSqlProperties != null)
		{
			// String.valueOf turns a missing key into the four-character text "null" rather than a
			// null reference, so that text is what would reach the pool config.
			dbURL = String.valueOf(msSqlProperties.get(MSSQL_URL));
			dbUser = String.valueOf(msSqlProperties.get(MSSQL_USER));
			dbPassword = String.valueOf(msSqlProperties.get(MSSQL_PASSWORD));
		}
	}
	
	/**
	 * One pool per class loader, shared by every instance and kept across reset().
	 */
	private static HikariDataSource mssqlDBDataSource = null;
	/**
	 * Three states: null means not yet checked, while TRUE or FALSE is a cached answer from
	 * isMSSQLConfigured or reset.
	 */
	private static Boolean isMSSQLConfigured;
	
	@Override
	public Connection getConnection() throws SQLException
	{
		// The first call builds the pool and later calls get the same one back. Each returned
		// connection goes back to the pool when closed, which the callers here do through
		// try-with-resources.
		mssqlDBDataSource = initDataSource();
        return mssqlDBDataSource.getConnection();
    }
	
	private static HikariDataSource initDataSource()
	{
        // Unsynchronized fast path; only the build step below takes the class lock.
        if (mssqlDBDataSource != null)
        {
            return mssqlDBDataSource;
        }
        return buildDataSource();
    }
	
	/**
	 * Static synchronized locks on the class. The pool holds at most 50 connections, drops idle
	 * ones after 30000 ms (30 s), and a borrower waits up to 3000 ms (3 s) for a free connection
	 * before getConnection throws SQLException.
	 */
	private synchronized static HikariDataSource buildDataSource()
	{
	    HikariConfig config = new HikariConfig();
	    config.setJdbcUrl(dbURL);
	    config.setUsername(dbUser);
	    config.setPassword(dbPassword);
	    config.setMaximumPoolSize(50);
	    config.setIdleTimeout(30000L);
	    config.setConnectionTimeout(3000L);
	    mssqlDBDataSource = new HikariDataSource(config);
        return mssqlDBDataSource;
    }
	
	@Override
	public void createLogErrorTable() 
	{
		// IF NOT EXISTS on sysobjects with xtype 'U' (user table) makes a rerun a no-op, so this
		// can be called on every start-up. Any failure, including a failed connection, is only
		// logged with brief details, and the caller is not told.
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Create log_error table
			String createLogErrorMSSql = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='log_error' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE log_error (")
				.append("log_error_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("org VARCHAR(255), ")
				.append("app VARCHAR(255), ")
				.append("log_file VARCHAR(255), ")
				.append("match_pattern VARCHAR(1250), ")
				.append("raw_log_line VARCHAR(1250), ")
				.append("occurred_at DATETIME, ")
				.append("last_updated_time DATETIME DEFAULT GETDATE()")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createLogErrorMSSql);
			s_logger.info("log_error table created successfully in microsoft sql server");
			
		} catch (Exception e) {
			s_logger.error("Failed to create log_error table in microsoft sql server: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	@Override
	public void createYCIncidentsInfoTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Same guarded pattern; timestamp is kept as VARCHAR text, and
			// alterYCIncidentsInfoTable later makes the pair (timestamp, created_at) unique.
			String createYCIncidentInfoTable = new StringBuilder()
			.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='yc_incidents_info' AND xtype='U') ")
			.append("BEGIN ")
			.append("CREATE TABLE yc_incidents_info (")
			.append("    incident_id INT IDENTITY(1,1) PRIMARY KEY, ")
			.append("    ou VARCHAR(255), ")
			.append("    incident_year_month VARCHAR(255), ")
			.append("    timestamp VARCHAR(255), ")
			.append("    appname VARCHAR(1250), ")
			.append("    hostname VARCHAR(1250), ")
			.append("    tags VARCHAR(1250), ")
			.append("    hide_incident BIT, ")
			.append("    filepath VARCHAR(255), ")
			.append("    summary VARCHAR(2550), ")
			.append("    created_at DATETIME, ")
			.append("    timezone VARCHAR(255), ")
			.append("    is_problematic_incident BIT")
			.append("); ")
			.append("END;")
			.toString();

            	statement.executeUpdate(createYCIncidentInfoTable);
            	s_logger.info("yc_incidents_info table created successfully.");	    
	    	}catch (Exception e) {
	    		s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
	    	}
	}

	@Override
	public void createKeyValueTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Same guarded pattern as the other tables; it is a single per-ou flag row table with
			// an identity key.
			String createKeyValueTable = new StringBuilder()
			.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='key_value' AND xtype='U') ")
			.append("BEGIN ")
			.append("CREATE TABLE key_value (")
			.append("    id INT IDENTITY(1,1) PRIMARY KEY, ")
			.append("    ou VARCHAR(255), ")
			.append("    is_db_sync_with_fs BIT")
			.append("); ")
			.append("END")
			.toString();
			
			statement.executeUpdate(createKeyValueTable);
			s_logger.info("key_value table created successfully.");	    
		}catch (Exception e) {
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void alterYCIncidentsInfoTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Adds the unique constraint only when no UQ object with that name belongs to
			// yc_incidents_info. It needs the table first: if the table is absent, OBJECT_ID
			// yields NULL, the check passes, and the ALTER fails and is logged. It also fails if
			// existing rows already repeat a (timestamp, created_at) pair.
			String alterTable = new StringBuilder()
			.append("IF NOT EXISTS (")
			.append(" SELECT *")
			.append(" FROM sys.objects")
			.append(" WHERE type = 'UQ'")
			.append(" AND name = 'UC_Timestamp_CreatedAt'")
			.append(" AND parent_object_id = OBJECT_ID('yc_incidents_info')")
			.append(")")
			.append(" BEGIN")
			.append(" ALTER TABLE yc_incidents_info")
			.append(" ADD CONSTRAINT UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at);")
			.append(" END")
			.toString();
			
			statement.executeUpdate(alterTable);
			s_logger.info("Altered yc_incidents_info table successfully.");	    
		}catch (Exception e) {
			s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public boolean isConfigPresent()
	{
		// Reflects the last initCredentials load, not whether the file exists now.
		return msSqlProperties != null ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static boolean isMSSQLConfigured()
	{
		// Caches the first answer, so later changes to the file are not seen until the flag is set
		// again; reset() sets it to FALSE, not null.
		if(isMSSQLConfigured == null)
		{
			Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
			isMSSQLConfigured = properties != null ? Boolean.TRUE : Boolean.FALSE;
		}
		return isMSSQLConfigured;
	}

	/* ------------------ M3 METRICS ------------------ */
	@Override
	public void createM3MetricsTables()
	{
		// Each single CREATE TABLE directly follows its IF, so no BEGIN/END is needed. All four
		// tables use the composite key (id, time_stamp), so the same id can repeat at different
		// times but not at the same time.
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			String createGcMetricsTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='gc_metrics' AND xtype='U') "
			+ "CREATE TABLE gc_metrics ("
			+ "id NVARCHAR(255), "
			+ "org NVARCHAR(255), "
			+ "host NVARCHAR(255), "
			+ "process_id INT, "
			+ "app NVARCHAR(255), "
			+ "time_stamp DATETIME, "
			+ "timezone_id NVARCHAR(255), "
			+ "throughput FLOAT, "
			+ "pause_time FLOAT, "
			+ "object_creation_rate NVARCHAR(255), "
			+ "PRIMARY KEY (id, time_stamp)"
			+ ")";

			statement.executeUpdate(createGcMetricsTable);
			s_logger.info("gc_metrics table created successfully.");	    


			// Create m3_action table
			String createM3ActionMetricsTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='m3_action' AND xtype='U') "
				+ "CREATE TABLE m3_action ("
				+ "id NVARCHAR(255), "
				+ "org NVARCHAR(255), "
				+ "host NVARCHAR(255), "
				+ "action NVARCHAR(255), "
				+ "time_stamp DATETIME, "
				+ "reasons NVARCHAR(MAX), "
				+ "is_discarded_action BIT, "
				+ "discard_rule_match_string NVARCHAR(255), "
				+ "PRIMARY KEY (id, time_stamp)"
				+ ")";

			statement.executeUpdate(createM3ActionMetricsTable);
			s_logger.info("m3_action table created successfully.");	    


			// Create td_metrics table
			String createTdMetricsTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='td_metrics' AND xtype='U') "
				+ "CREATE TABLE td_metrics ("
				+ "id NVARCHAR(255), "
				+ "org NVARCHAR(255), "
				+ "host NVARCHAR(255), "
				+ "process_id INT, "
				+ "app NVARCHAR(255), "
				+ "time_stamp DATETIME, "
				+ "timezone_id NVARCHAR(255), "
				+ "runnable INT, "
				+ "timed_waiting INT, "
				+ "waiting INT, "
				+ "blocked_thread INT, "
				+ "terminated INT, "
				+ "in_native INT, "
				+ "thread_blocked INT, "
				+ "unable_determine INT, "
				+ "PRIMARY KEY (id, time_stamp)"
				+ ")";

			statement.executeUpdate(createTdMetricsTable);
			s_logger.info("td_metrics table created successfully.");	    

			// Create top_metrics table
			String createTopMetricsTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='top_metrics' AND xtype='U') "
				+ "CREATE TABLE top_metrics ("
				+ "id NVARCHAR(255), "
				+ "org NVARCHAR(255), "
				+ "host NVARCHAR(255), "
				+ "process_id INT, "
				+ "app NVARCHAR(255), "
				+ "time_stamp DATETIME, "
				+ "timezone_id NVARCHAR(255), "
				+ "os_type NVARCHAR(255), "
				+ "cpu FLOAT, "
				+ "memory FLOAT, "
				+ "PRIMARY KEY (id, time_stamp)"
				+ ")";

			statement.executeUpdate(createTopMetricsTable);
			s_logger.info("top_metrics table created successfully.");	    

			// These statements run after all four tables exist, because each index needs its
			// table. They have no existence check of their own.
			String gcMetricsIndex = "CREATE INDEX idx_gc_metrics_id_timestamp ON gc_metrics(id, time_stamp)";
			String tdMetricsIndex = "CREATE INDEX idx_td_metrics_id_timestamp ON td_metrics(id, time_stamp)";
			String topMetricsIndex = "CREATE INDEX idx_top_metrics_id_timestamp ON top_metrics(id, time_stamp)";
			String m3ActionMetricsIndex = "CREATE INDEX idx_m3_action_id_timestamp ON m3_action(id, time_stamp)";
			
			// All statements share one try block, so an exception from any of them skips the
			// statements after it and goes straight to the catch below.
			statement.executeUpdate(gcMetricsIndex);
			statement.executeUpdate(tdMetricsIndex);
			statement.executeUpdate(topMetricsIndex);
			statement.executeUpdate(m3ActionMetricsIndex);
			
			s_logger.info("Metrics indices created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}
	

	@Override
	public void createUserTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// is_verified defaults to 1, so rows inserted without that column count as verified.
			String createUserTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='user_ee' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE user_ee (")
				.append("    user_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    email VARCHAR(100), ")
				.append("    name VARCHAR(250), ")
				.append("    is_verified BIT NOT NULL DEFAULT 1, ")
				.append("    last_visited_org_id INT, ")
				.append("    default_org_id INT, ")
				.append("    last_updated DATETIME DEFAULT GETDATE()")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createUserTable);
			s_logger.info("user_ee table created successfully.");    
		} catch (Exception e) {
			s_logger.error("Failed to create user_ee table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

    
	@Override
    public void createYCAnalysisLimitTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// The foreign key to user_ee(user_id) means createUserTable must run first; otherwise
			// this CREATE fails and is only logged.
			String createYCAnalysisLimitTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='yc_analysis_limit' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE yc_analysis_limit (")
				.append("    yc_analysis_limit_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    user_id INT NOT NULL, ")
				.append("    ac_monthly_limit INT, ")
				.append("    ic_monthly_limit INT, ")
				.append("    last_updated DATETIME DEFAULT GETDATE(), ")
				.append("    FOREIGN KEY (user_id) REFERENCES user_ee (user_id)")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createYCAnalysisLimitTable);
			s_logger.info("yc_analysis_limit table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create yc_analysis_limit table in DB: " + ExceptionUtil.getDetails(e));
		}
	}


	@Override
	public void createOrgTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// The foreign key needs yc_analysis_limit to exist first. created_by is NOT NULL but
			// has no foreign key here.
			String createOrgTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='org' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE org (")
				.append("    org_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    org_name VARCHAR(100) NOT NULL, ")
				.append("    yc_analysis_limit_id INT, ")
				.append("    is_idp_group BIT NOT NULL DEFAULT 0, ")
				.append("    created_by INT NOT NULL, ")
				.append("    last_updated DATETIME DEFAULT GETDATE(), ")
				.append("    FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id)")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createOrgTable);
			s_logger.info("org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}
	
	

	@Override
	public void createUserOrgTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Needs both user_ee and org to exist first; it links users to orgs, and updateUserOrg
			// later adds role_id.
			String createUserOrgTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='user_org' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE user_org (")
				.append("    user_org_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    user_id INT NOT NULL, ")
				.append("    org_id INT NOT NULL, ")
				.append("    is_org_admin BIT NOT NULL DEFAULT 0, ")
				.append("    invitation_status VARCHAR(30), ")
				.append("    last_updated DATETIME DEFAULT GETDATE(), ")
				.append("    FOREIGN KEY (user_id) REFERENCES user_ee (user_id), ")
				.append("    FOREIGN KEY (org_id) REFERENCES org (org_id)")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createUserOrgTable);
			s_logger.info("user_org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create user_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}
	

	@Override
	public void createLicenseeOrgTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Needs org to exist first because of the org_id foreign key.
			String createLicenseeOrgTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='licensee_org' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE licensee_org (")
				.append("    licensee_org_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    org_id INT NOT NULL, ")
				.append("    licensee_name VARCHAR(100) NOT NULL, ")
				.append("    last_updated DATETIME DEFAULT GETDATE(), ")
				.append("    FOREIGN KEY (org_id) REFERENCES org (org_id)")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createLicenseeOrgTable);
			s_logger.info("licensee_org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create licensee_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}	
	
	@Override
	public void createSeatLicenseTrackerTable() 
	{
	}
	
	@Override
	public void createRole() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			/// create the role table
			String createRoleTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='role' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE role (")
				.append("    role_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    role VARCHAR(30) NOT NULL ")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createRoleTable);
			s_logger.info("role table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create role table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void createAppLogMyPatternTable()
	{
		
	}
	
	@Override
	public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException
	{
	
	}
	
	@Override
	public void alterYcApplogMyPatternTable() throws SQLException 
	{

	}

	@Override
	public void updateUserOrg()
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			//check if the role_id column already exists or not
			String query = "SELECT TOP 1 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id'";
			try (ResultSet rs = statement.executeQuery(query)) 
			{
				// Any returned row means the column exists, since the query only selects a
				// constant.
				if (rs.next())
				{
					s_logger.info("Column 'role_id' already exists.");
				} 
				else 
				{
					// The new column is nullable, so existing rows hold NULL until the UPDATE
					// below fills them.
					String addRoleColumn = new StringBuilder().append("ALTER TABLE user_org "
									+ "ADD role_id INT")
									.toString();	
					statement.executeUpdate(addRoleColumn);
					s_logger.info("role_id column added successfully.");
				}
				rs.close();
			}

			//now fetch the admin and member id from the role table
			String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
			String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
			// Zero is only a starting value; both ids are replaced by the lookups before the
			// UPDATE is built.
			int adminRoleId = 0, memberRoleId = 0;
			try (ResultSet rs1 = statement.executeQuery(adminQuery)) 
			{					
				Role role1 = RoleResidentDAO.map(rs1);
				adminRoleId = role1.getRoleId();
				rs1.close();
			}
			try (ResultSet rs2 = statement.executeQuery(memberQuery)) 
			{					
				Role role2 = RoleResidentDAO.map(rs2);
				memberRoleId = role2.getRoleId();
				rs2.close();
			}

			//now insert the value in the role_id column for the existing rows
			String insertRoleColumn = new StringBuilder()
									.append("UPDATE user_org ")
									.append("SET role_id = CASE WHEN is_org_admin = 1 THEN ")
									.append(adminRoleId)
									.append(" ELSE ")
									.append(memberRoleId)
									.append(" END")
									.toString();
			statement.executeUpdate(insertRoleColumn);
			s_logger.info("Inserted value in role_id column successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}
	
	
	@Override
	public void insertRoles()
	{
		try
		{
			List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
			// Seeds only a fully empty table; if even one role row exists, nothing is inserted.
			if(roles == null || roles.size() == 0)
			{
				s_logger.info("Inserting roles");
				RoleDAO dao = RoleDAOFactory.getRoleDAO();
				// One Role object is reused, and setRole changes its name between inserts, so each
				// insert persists the name set just before it. The rows go in the order MEMBER,
				// ADMIN, SUPER_ADMIN.
				Role role = new Role();
				role.setRole(RoleEnum.MEMBER.name());
				dao.insert(role);
				
				role.setRole(RoleEnum.ADMIN.name());
				dao.insert(role);
				
				role.setRole(RoleEnum.SUPER_ADMIN.name());
				dao.insert(role);
				s_logger.info("Inserted roles");
			}
		}catch(Exception e)
		{
			// Errors from either DAO call are logged here and not rethrown.
			s_logger.error("Failed to insert roles - "+ExceptionUtil.getDetails(e));
		}
	}

	
	@Override
	public void createIdpGroupMapperTable() 
	{
		try (Connection connection = getConnection();
			Statement statement = connection.createStatement()) 
		{
			// Both foreign keys need org and user_ee to exist first. modified_by may be null,
			// while org_id is required.
			String createIdpGroupMapperTable = new StringBuilder()
				.append("IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='idp_group_mapper' AND xtype='U') ")
				.append("BEGIN ")
				.append("CREATE TABLE idp_group_mapper (")
				.append("    idp_group_mapper_id INT IDENTITY(1,1) PRIMARY KEY, ")
				.append("    idp_group_name VARCHAR(100) NOT NULL, ")
				.append("    org_id INT NOT NULL, ")
				.append("    modified_by INT, ")
				.append("    modified_at DATETIME DEFAULT GETDATE(), ")
				.append("    FOREIGN KEY (org_id) REFERENCES org (org_id),")
				.append("    FOREIGN KEY (modified_by) REFERENCES user_ee (user_id)")
				.append("); ")
				.append("END;")
				.toString();

			statement.executeUpdate(createIdpGroupMapperTable);
			s_logger.info("idp_group_mapper table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create idp_group_mapper table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void createConversationsTable()
	{
		
	}

	@Override
	public void createMessagesTable()
	{
		
	}

	@Override
	public void createIndex(String indexName, String query)
	{
		// Looks the index up by name across every table in the database, with the name bound as a
		// parameter. For example, createIndex("idx_a", "CREATE INDEX idx_a ON t(c)") does nothing
		// if any table already has an index named idx_a.
		try (Connection connection = getConnection();
				PreparedStatement pstmt = connection.prepareStatement(
					"SELECT COUNT(*) FROM sys.indexes WHERE name = ?")) 
			{
				pstmt.setString(1, indexName);
				try (ResultSet rs = pstmt.executeQuery()) 
				{
					// COUNT(*) always returns one row, so rs.next() is true and the count alone
					// decides whether the query runs.
					if (rs.next() && rs.getInt(1) == 0)
					{
						try (Statement stmt = connection.createStatement()) 
						{
		        			// The query text runs exactly as given; nothing checks that it creates
		        			// the named index.
		        			stmt.execute(query);
		        			s_logger.info("Created index "+indexName+".");
						}
					} 
					else 
					{
						s_logger.info("Index "+indexName+" already exists.");
					}
				}
			}
			catch (Exception e) 
			{
				s_logger.error("Failed to create index "+indexName+" due to "+ExceptionUtil.getDetails(e));
			}
	}

	@Override
	public void updateOrg()
	{
		
	}
	
	@Override
	public void createDocumentTable()
	{
		
	}
}
