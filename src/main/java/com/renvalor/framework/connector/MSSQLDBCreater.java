/*
 * Creates and updates the SQL Server schema for the application, as a singleton subclass of
 * EnterpriseDBCreater. Credentials are read from mssql-connector.xml into static fields. A
 * HikariCP pool is built from them on the first getConnection and then shared by every later call.
 * Each working method borrows a pooled connection, runs T-SQL (mostly wrapped in IF NOT EXISTS so
 * reruns do nothing), and logs any exception instead of throwing it. Foreign keys fix the call
 * order: user_ee before yc_analysis_limit, then org, then user_org, licensee_org and
 * idp_group_mapper; createRole and insertRoles must run before updateUserOrg.
 */
package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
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

import static com.renvalor.framework.entity.RoleEnum.ADMIN;
import static com.renvalor.framework.entity.RoleEnum.MEMBER;
import static com.renvalor.framework.entity.RoleEnum.SUPER_ADMIN;
import static com.renvalor.util.ExceptionUtil.getBriefDetails;
import static com.renvalor.util.ExceptionUtil.getDetails;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * The credentials, loaded properties, pool and configured flag are all static, so an instance
 * created after reset still sees values loaded by an earlier instance.
 */
public class MSSQLDBCreater extends EnterpriseDBCreater {

    private static final Logger s_logger = LogManager.getLogger(MSSQLDBCreater.class);

    /**
     * File name passed to FileUtil.loadProperties by both initCredentials and isMSSQLConfigured;
     * in both places a null result means SQL Server is treated as not configured.
     */
    public static final String CONNECTOR_PROPERTIES_LOCATION = "mssql-connector.xml";

    /**
     * Property keys looked up in the loaded file for the JDBC URL, user and password.
     */
    public static final String MSSQL_URL = "SQL_URL";
    public static final String MSSQL_USER = "SQL_USER";
    public static final String MSSQL_PASSWORD = "SQL_PASSWORD";

    /**
     * Set only by initCredentials and read by buildDataSource. Once the pool exists, changing
     * these has no effect on the connections it hands out.
     */
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    /**
     * Shared instance, created lazily by getInstance and cleared by reset.
     */
    private static MSSQLDBCreater mssqlDBCreater;

    /**
     * Private so that instances come only from getInstance; init is inherited from
     * EnterpriseDBCreater and runs once per new instance.
     */
    private MSSQLDBCreater() {
        init();
    }

    public static MSSQLDBCreater getInstance() {
        // The check outside the lock skips synchronization once the instance exists. The second
        // check inside the lock stops two threads that both saw null from each building an
        // instance.
        if (mssqlDBCreater == null) {
            synchronized (MSSQLDBCreater.class) {
                if (mssqlDBCreater == null) {
                    mssqlDBCreater = new MSSQLDBCreater();
                }
            }
        }

        return mssqlDBCreater;
    }

    /**
     * Drops only the instance and sets the flag to FALSE. msSqlProperties, the credentials and the
     * pool are left in place, so the next instance reuses the existing pool. Because the flag
     * becomes FALSE rather than null, isMSSQLConfigured then returns false without loading the
     * file again.
     */
    public static void reset() {
        mssqlDBCreater = null;
        isMSSQLConfigured = FALSE;
    }

    /**
     * Public and static. It stays null until initCredentials loads the file, and isConfigPresent
     * reports on it.
     */
    public static Properties msSqlProperties = null;

    @Override
    public void initCredentials() {
        // If loading returns null, the three credential fields keep whatever values they already
        // had.
        msSqlProperties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (msSqlProperties != null) {
            // String.valueOf on a missing key yields the four-letter string "null" rather than a
            // null reference, so a missing entry reaches the pool as that text.
            dbURL = String.valueOf(msSqlProperties.get(MSSQL_URL));
            dbUser = String.valueOf(msSqlProperties.get(MSSQL_USER));
            dbPassword = String.valueOf(msSqlProperties.get(MSSQL_PASSWORD));
        }
    }

    /**
     * Built on the first getConnection and reused by all later calls.
     */
    private static HikariDataSource mssqlDBDataSource = null;

    /**
     * Three states: null means not yet checked, and TRUE or FALSE cache the result of the first
     * check.
     */
    private static Boolean isMSSQLConfigured;

    @Override
    public Connection getConnection() throws SQLException {
        // Reassigning the field is harmless: after the first build, initDataSource returns the
        // same pool object.
        mssqlDBDataSource = initDataSource();
        return mssqlDBDataSource.getConnection();
    }

    /**
     * Returns the cached pool when present. Otherwise it builds one, so the credentials must
     * already be set by initCredentials when this first runs.
     */
    private static HikariDataSource initDataSource() {
        // Check if MSSQL DB Data Source is initialized!!
        if (null != mssqlDBDataSource) {
            return mssqlDBDataSource;
        } else {
            return buildDataSource();
        }
    }

    /**
     * Synchronized on the class, so builds never overlap. It does not look at the field again
     * before building.
     */
    private static synchronized HikariDataSource buildDataSource() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);
        // At most 50 pooled connections. Idle connections are retired after 30000 ms (30 s), and a
        // caller waits up to 3000 ms (3 s) for a free connection before getConnection throws.
        config.setMaximumPoolSize(50);
        config.setIdleTimeout(30000);
        config.setConnectionTimeout(3000);

        // Initialize Pooling Data Source
        mssqlDBDataSource = new HikariDataSource(config);
        return mssqlDBDataSource;
    }

    @Override
    public void createLogErrorTable() {
        try {
            // The inner try-with-resources closes the statement and then the connection. Any
            // failure while opening, executing or closing reaches the outer catch.
            try (Connection connection = getConnection();
                 Statement stmt = connection.createStatement()) {
                // sysobjects with xtype 'U' lists user tables. The whole IF ... BEGIN ... END
                // batch goes in one executeUpdate, so an existing log_error table is left
                // untouched.
                String createLogErrorMSSql = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='log_error' AND xtype='U') "
                        + "BEGIN "
                        + "CREATE TABLE log_error ("
                        + "log_error_id INT IDENTITY(1,1) PRIMARY KEY, "
                        + "org VARCHAR(255), "
                        + "app VARCHAR(255), "
                        + "log_file VARCHAR(255), "
                        + "match_pattern VARCHAR(1250), "
                        + "raw_log_line VARCHAR(1250), "
                        + "occurred_at DATETIME, "
                        + "last_updated_time DATETIME DEFAULT GETDATE()"
                        + "); "
                        + "END;";
                stmt.executeUpdate(createLogErrorMSSql);
                s_logger.info("log_error table created successfully in microsoft sql server");
            }
        } catch (Exception e) {
            // Uses getBriefDetails, unlike the other methods here, which log getDetails.
            s_logger.error("Failed to create log_error table in microsoft sql server: " + getBriefDetails(e));
        }
    }

    @Override
    public void createYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Same existence-guarded pattern. incidents get an IDENTITY key starting at 1 and
            // rising by 1, with BIT columns for the two flags.
            String createYCIncidentInfoTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='yc_incidents_info' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE yc_incidents_info ("
                    + "    incident_id INT IDENTITY(1,1) PRIMARY KEY, "
                    + "    ou VARCHAR(255), "
                    + "    incident_year_month VARCHAR(255), "
                    + "    timestamp VARCHAR(255), "
                    + "    appname VARCHAR(1250), "
                    + "    hostname VARCHAR(1250), "
                    + "    tags VARCHAR(1250), "
                    + "    hide_incident BIT, "
                    + "    filepath VARCHAR(255), "
                    + "    summary VARCHAR(2550), "
                    + "    created_at DATETIME, "
                    + "    timezone VARCHAR(255), "
                    + "    is_problematic_incident BIT"
                    + "); "
                    + "END;";
            stmt.executeUpdate(createYCIncidentInfoTable);
            s_logger.info("yc_incidents_info table created successfully.");
        } catch (Exception e) {
            // The success message above is logged even when the table already existed, because the
            // guarded batch completes without error either way.
            s_logger.error("Failed to create DB: " + getDetails(e));
        }
    }

    @Override
    public void createKeyValueTable() {
        // Creates key_value only if absent. The BIT column holds a per-ou flag.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Check and create the key_value table
            String createKeyValueTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='key_value' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE key_value ("
                    + "    id INT IDENTITY(1,1) PRIMARY KEY, "
                    + "    ou VARCHAR(255), "
                    + "    is_db_sync_with_fs BIT"
                    + "); "
                    + "END";

            // Execute statement
            statement.executeUpdate(createKeyValueTable);
            s_logger.info("key_value table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + getDetails(e));
        }
    }

    @Override
    public void alterYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // The lookup filters on type 'UQ', the constraint name and the parent table. A
            // constraint with the same name on another table therefore does not block this one.
            String alterTable = "IF NOT EXISTS ("
                    + " SELECT *"
                    + " FROM sys.objects"
                    + " WHERE type = 'UQ'"
                    + " AND name = 'UC_Timestamp_CreatedAt'"
                    + " AND parent_object_id = OBJECT_ID('yc_incidents_info')"
                    + ")"
                    + " BEGIN"
                    + " ALTER TABLE yc_incidents_info"
                    + " ADD CONSTRAINT UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at);"
                    + " END";
            // If existing rows already repeat a (timestamp, created_at) pair, SQL Server rejects
            // the ALTER; the catch logs it and the table stays without the constraint.
            stmt.executeUpdate(alterTable);
            s_logger.info("Altered yc_incidents_info table successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to alter yc_incidents_info table: " + getDetails(e));
        }
    }

    @Override
    public boolean isConfigPresent() {
        // Only reflects what initCredentials loaded; it returns false before initCredentials has
        // run.
        return msSqlProperties != null ? TRUE : FALSE;
    }

    public static boolean isMSSQLConfigured() {
        // Checked only once per JVM while the flag is null. It loads the file directly and does
        // not depend on initCredentials having run.
        if (null == isMSSQLConfigured) {
            Properties properties = FileUtil.loadProperties(MSSQLDBCreater.CONNECTOR_PROPERTIES_LOCATION);
            isMSSQLConfigured = (null != properties) ? TRUE : FALSE;
        }

        return isMSSQLConfigured;
    }

    @Override
    public void createM3MetricsTables() {
        // Creates four metrics tables, each keyed on (id, time_stamp). Unlike most tables here,
        // their guards have no BEGIN/END, so each IF governs just its CREATE TABLE.
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Check and create GC metrics table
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
            // The statements run in order on one Statement. An exception stops the method at that
            // point, and tables created before it stay in place.
            stmt.executeUpdate(createGcMetricsTable);
            s_logger.info("gc_metrics table created successfully.");

            // Check and create M3 action metrics table
            String createM3ActionMetricsTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='m3_action' AND xtype='U') "
                    + "CREATE TABLE m3_action ("
                    + "id NVARCHAR(255), "
                    + "org NVARCHAR(255), "
                    + "host NVARCHAR(255), "
                    + "action NVARCHAR(255), "
                    + "time_stamp DATETIME, "
                    + "reasons NVARCHAR(MAX), "  // NVARCHAR(MAX) allows for large text data
                    + "is_discarded_action BIT, "
                    + "discard_rule_match_string NVARCHAR(255), "
                    + "PRIMARY KEY (id, time_stamp)"
                    + ")";
            stmt.executeUpdate(createM3ActionMetricsTable);
            s_logger.info("m3_action table created successfully.");

            // Check and create Thread dump metrics table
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
            stmt.executeUpdate(createTdMetricsTable);
            s_logger.info("td_metrics table created successfully.");

            // Check and create Top metrics table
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
            stmt.executeUpdate(createTopMetricsTable);
            s_logger.info("top_metrics table created successfully.");

            // Create indices on id and timestamp
            String gcMetricsIndex = "CREATE INDEX idx_gc_metrics_id_timestamp ON gc_metrics(id, time_stamp)";
            String tdMetricsIndex = "CREATE INDEX idx_td_metrics_id_timestamp ON td_metrics(id, time_stamp)";
            String topMetricsIndex = "CREATE INDEX idx_top_metrics_id_timestamp ON top_metrics(id, time_stamp)";
            String m3ActionMetricsIndex = "CREATE INDEX idx_m3_action_id_timestamp ON m3_action(id, time_stamp)";

            // These four CREATE INDEX statements carry no existence check, unlike the tables
            // above. If one throws, the catch logs it, later index statements are skipped, and the
            // tables created earlier remain.
            stmt.executeUpdate(gcMetricsIndex);
            stmt.executeUpdate(tdMetricsIndex);
            stmt.executeUpdate(topMetricsIndex);
            stmt.executeUpdate(m3ActionMetricsIndex);
            s_logger.info("Metrics indices created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + getDetails(e));
        }
    }

    // Implementation of createUserTable for MSSQL
    @Override
    public void createUserTable() {
        // user_ee is the root table that yc_analysis_limit, user_org and idp_group_mapper
        // reference, so it must exist before those are created.
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // New users default to is_verified = 1, and last_updated defaults to the insert time
            // through GETDATE().
            String createUserTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='user_ee' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE user_ee ("
                    + "    user_id INT IDENTITY(1,1) PRIMARY KEY, "  // Auto-increment user_id
                    + "    email VARCHAR(100), "
                    + "    name VARCHAR(250), "
                    + "    is_verified BIT NOT NULL DEFAULT 1, "  // Boolean as BIT
                    + "    last_visited_org_id INT, "
                    + "    default_org_id INT, "
                    + "    last_updated DATETIME DEFAULT GETDATE()"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createUserTable);
            s_logger.info("user_ee table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create user_ee table in DB: " + getDetails(e));
        }
    }

    // Implementation of createYCAnalysisLimitTable for MSSQL
    @Override
    public void createYCAnalysisLimitTable() {
        // Needs user_ee to exist for its foreign key. Otherwise the CREATE fails and only a log
        // entry records it.
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            String createYCAnalysisLimitTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='yc_analysis_limit' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE yc_analysis_limit ("
                    + "    yc_analysis_limit_id INT IDENTITY(1,1) PRIMARY KEY, "  // Auto-increment primary key
                    + "    user_id INT NOT NULL, "
                    + "    ac_monthly_limit INT, "
                    + "    ic_monthly_limit INT, "
                    + "    last_updated DATETIME DEFAULT GETDATE(), "
                    + "    FOREIGN KEY (user_id) REFERENCES user_ee (user_id)"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createYCAnalysisLimitTable);
            s_logger.info("yc_analysis_limit table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create yc_analysis_limit table in DB: " + getDetails(e));
        }
    }

    // Implementation of createOrgTable for MSSQL
    @Override
    public void createOrgTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // References yc_analysis_limit, so createYCAnalysisLimitTable must run first.
            // is_idp_group defaults to 0.
            String createOrgTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='org' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE org ("
                    + "    org_id INT IDENTITY(1,1) PRIMARY KEY, "
                    + "    org_name VARCHAR(100) NOT NULL, "
                    + "    yc_analysis_limit_id INT, "
                    + "    is_idp_group BIT NOT NULL DEFAULT 0, "              // Default value set to 0
                    + "    created_by INT NOT NULL, "
                    + "    last_updated DATETIME DEFAULT GETDATE(), "
                    + "    FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id)"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createOrgTable);
            s_logger.info("org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create org table in DB: " + getDetails(e));
        }
    }

    // Implementation of createUserOrgTable for MSSQL
    @Override
    public void createUserOrgTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Links users to orgs and needs both user_ee and org to exist. The role_id column is
            // not created here; updateUserOrg adds it later.
            String createUserOrgTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='user_org' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE user_org ("
                    + "    user_org_id INT IDENTITY(1,1) PRIMARY KEY, "  // Auto-increment user_org_id
                    + "    user_id INT NOT NULL, "
                    + "    org_id INT NOT NULL, "
                    + "    is_org_admin BIT NOT NULL DEFAULT 0, "  // Boolean as BIT, default is false (0)
                    + "    invitation_status VARCHAR(30), "
                    + "    last_updated DATETIME DEFAULT GETDATE(), "
                    + "    FOREIGN KEY (user_id) REFERENCES user_ee (user_id), "
                    + "    FOREIGN KEY (org_id) REFERENCES org (org_id)"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createUserOrgTable);
            s_logger.info("user_org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create user_org table in DB: " + getDetails(e));
        }
    }

    // Implementation of createLicenseeOrgTable for MSSQL
    @Override
    public void createLicenseeOrgTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Needs org for its foreign key; licensee_name is required.
            String createLicenseeOrgTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='licensee_org' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE licensee_org ("
                    + "    licensee_org_id INT IDENTITY(1,1) PRIMARY KEY, "  // Auto-increment licensee_org_id
                    + "    org_id INT NOT NULL, "
                    + "    licensee_name VARCHAR(100) NOT NULL, "
                    + "    last_updated DATETIME DEFAULT GETDATE(), "
                    + "    FOREIGN KEY (org_id) REFERENCES org (org_id)"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createLicenseeOrgTable);
            s_logger.info("licensee_org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create licensee_org table in DB: " + getDetails(e));
        }
    }

    @Override
    public void createSeatLicenseTrackerTable() {

    }

    @Override
    public void createRole() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Holds role names. insertRoles fills it and updateUserOrg reads it by name.
            String createRoleTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='role' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE role ("
                    + "    role_id INT IDENTITY(1,1) PRIMARY KEY, "
                    + "    role VARCHAR(30) NOT NULL "
                    + "); "
                    + "END;";

            stmt.executeUpdate(createRoleTable);
            s_logger.info("role table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create role table in DB: " + getDetails(e));
        }
    }

    @Override
    public void updateUserOrg() {
        // Runs three steps on one connection: it adds role_id if missing, looks up the ADMIN and
        // MEMBER ids, then back-fills role_id from is_org_admin.
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            // Query to check if the 'role_id' column exists
            String query = "SELECT TOP 1 1 FROM INFORMATION_SCHEMA.COLUMNS " +
                    "WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id'";

            // INFORMATION_SCHEMA.COLUMNS returns one row if user_org already has role_id. An empty
            // result triggers the ALTER.
            try (ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    // Column already exists
                    s_logger.info("Column 'role_id' already exists.");
                } else {
                    // Column does not exist, so we need to create it
                    String addRoleColumn = "ALTER TABLE user_org ADD role_id INT";
                    // The new column is nullable, so existing rows hold NULL until the UPDATE
                    // below fills them.
                    stmt.executeUpdate(addRoleColumn);
                    s_logger.info("role_id column added successfully.");
                }
            }

            String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
            String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
            // Both ids start at 0 and are replaced by the ids from the Role objects that
            // RoleResidentDAO.map builds from each lookup.
            int adminRoleId = 0;
            int memberRoleId = 0;

            // The same Statement is reused for each query. Every ResultSet is closed by its own
            // try block before the next query runs.
            try (ResultSet resultSet1 = stmt.executeQuery(adminQuery)) {
                Role role = RoleResidentDAO.map(resultSet1);
                adminRoleId = role.getRoleId();
            }

            try (ResultSet resultSet1 = stmt.executeQuery(memberQuery)) {
                Role role = RoleResidentDAO.map(resultSet1);
                memberRoleId = role.getRoleId();
            }

            // There is no WHERE clause, so every user_org row is rewritten on each call. For
            // example, if ADMIN has id 2 and MEMBER has id 1, a row with is_org_admin = 1 gets
            // role_id 2 and every other row gets 1.
            String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin = 1 THEN " + adminRoleId + " ELSE " + memberRoleId + " END";
            stmt.executeUpdate(insertRoleColumn);
            s_logger.info("Inserted value in role_id column successfully.");

        } catch (Exception e) {
            s_logger.error("Failed to update user_org table in DB: " + getDetails(e));
        }
    }

    @Override
    public void insertRoles() {
        try {
            // Seeds roles only when the DAO returns null or an empty list. It does not check each
            // name, so a table holding only some roles is left as it is.
            List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
            if (roles == null || roles.size() == 0) {
                s_logger.info("Inserting roles");
                RoleDAO dao = RoleDAOFactory.getRoleDAO();
                // One Role object is reused, with its name changed before each insert. The three
                // rows go in as MEMBER, ADMIN, SUPER_ADMIN, through the DAO rather than this
                // class's own connection.
                Role role = new Role();
                role.setRole(MEMBER.name());
                dao.insert(role);
                role.setRole(ADMIN.name());
                dao.insert(role);
                role.setRole(SUPER_ADMIN.name());
                dao.insert(role);
                s_logger.info("Inserted roles");
            }
        } catch (Exception exception) {
            s_logger.error("Failed to insert roles - " + getDetails(exception));
        }
    }

    @Override
    public void createIdpGroupMapperTable() {
        // Maps an identity-provider group name to an org and records who last changed it. It needs
        // org and user_ee for its two foreign keys.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {

            // SQL query to create idp_group_mapper table if it doesn't exist
            String createIdpGroupMapperTable = "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='idp_group_mapper' AND xtype='U') "
                    + "BEGIN "
                    + "CREATE TABLE idp_group_mapper ("
                    + "    idp_group_mapper_id INT IDENTITY(1,1) PRIMARY KEY, "  // Auto-increment primary key
                    + "    idp_group_name VARCHAR(100) NOT NULL, "
                    + "    org_id INT NOT NULL, "
                    + "    modified_by INT, "
                    + "    modified_at DATETIME DEFAULT GETDATE(), "
                    + "    FOREIGN KEY (org_id) REFERENCES org (org_id),"
                    + "    FOREIGN KEY (modified_by) REFERENCES user_ee (user_id)"
                    + "); "
                    + "END;";

            stmt.executeUpdate(createIdpGroupMapperTable);
            s_logger.info("idp_group_mapper table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create idp_group_mapper table in DB: " + getDetails(e));
        }
    }

    @Override
    public void createIndex(String indexName, String query) {
        // Idempotent wrapper for a caller-supplied CREATE INDEX. The statement runs only when no
        // index of that name exists.
        try (Connection conn = getConnection()) {
            // Query to check if the index exists
            String checkIndexQuery = "SELECT COUNT(*) FROM sys.indexes WHERE name = ?";
            // The name is bound as a parameter for the existence check. The query text itself is
            // executed exactly as the caller passes it.
            try (PreparedStatement pstmt = conn.prepareStatement(checkIndexQuery)) {
                pstmt.setString(1, indexName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // COUNT(*) always returns one row. Creation happens only when that count is 0;
                    // any other count takes the already-exists branch.
                    if (rs.next() && rs.getInt(1) == 0) {
                        // Index does not exist, create it
                        try (Statement stmt = conn.createStatement()) {
                            stmt.execute(query);
                            s_logger.info("Created index " + indexName + ".");
                        }
                    } else {
                        s_logger.info("Index " + indexName + " already exists.");
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to create index " + indexName + " due to " + getDetails(e));
        }
    }

    @Override
    public void createAppLogMyPatternTable() {

    }

    @Override
    public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {

    }

    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {

    }

    @Override
    public void updateOrg() {

    }

    @Override
    public void createConversationsTable() {

    }

    @Override
    public void createMessagesTable() {

    }

    @Override
    public void createDocumentTable() {

    }

    @Override
    public void ybConversationsTableUpdates() {

    }

    @Override
    public void ybMessagesTableUpdates() {

    }

    @Override
    public void updateYbDocumentTable() {

    }
}
