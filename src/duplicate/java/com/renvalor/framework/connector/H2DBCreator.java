/*
 * Creates and migrates the relational schema of an H2 database through one pooled HikariCP data
 * source. The single instance picks credentials in initCredentials, either from an external
 * connector file or from an embedded file database beside the upload directory. Every table and
 * migration method borrows a connection from the shared pool through getConnection, runs DDL or
 * metadata queries, then closes the connection to return it. Foreign keys tie the tables together,
 * so referenced tables must be created before the tables that point at them. Each failure is
 * logged and swallowed instead of being thrown to the caller.
 */
package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

public class H2DBCreator extends EnterpriseDBCreater {

    private static final Logger s_logger = LogManager.getLogger(H2DBCreator.class);

    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * Built once at class load from dbFilePath(), so a later change to the upload directory does
     * not move the embedded database. DATABASE_TO_UPPER=false keeps unquoted identifiers
     * lowercase, which the lowercase INFORMATION_SCHEMA lookups below rely on. AUTO_SERVER=TRUE
     * lets more than one process open the same database file.
     */
    private static final String DB_URL = "jdbc:h2:" + dbFilePath() + ";DATABASE_TO_UPPER=false;AUTO_SERVER=TRUE";
    private static final String DB_USER = "username";
    private static final String DB_PASSWORD = "password";

    private static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";

    private static final String H2_URL = "H2_URL";
    private static final String H2_USER = "H2_USER";
    private static final String H2_PASSWORD = "H2_PASSWORD";

    /**
     * Set by initCredentials and read by buildDataSource, so they must be filled before the first
     * pool is built.
     */
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    private static H2DBCreator h2DBCreator;

    /**
     * Private so instances come only from getInstance; runs the inherited init() on construction.
     */
    private H2DBCreator() {
        init();
    }

    /**
     * Double-checked lazy singleton: the unlocked check skips the lock once the instance exists,
     * and the locked re-check stops two racing threads from each constructing one.
     */
    public static H2DBCreator getInstance() {
        s_logger.info("H2DBCreator - " + h2DBCreator);
        if(h2DBCreator==null) {
            synchronized (H2DBCreator.class) {
                if(h2DBCreator==null) {
                    h2DBCreator = new H2DBCreator();
                }
            }
        }
        return h2DBCreator;
    }

    /**
     * Clears only the singleton. The pool and the credential fields stay as they are, so the next
     * getInstance runs init again, but getConnection keeps returning connections from the pool
     * that already exists.
     */
    public static void reset() {
        h2DBCreator = null;
    }

    /**
     * Joins the upload directory with database/yc-db and adds a separator only when one is
     * missing. For example "/data/up" and "/data/up/" both give "/data/up/database/yc-db". If the
     * upload path is not valid, the current directory "." is used instead.
     */
    public static String dbFilePath() {
        String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
        String uploadDir = StringUtil.isValid(uploadDirectory) ? uploadDirectory : ".";
        return new StringBuilder(uploadDir).append(uploadDir.endsWith(File.separator) ? "" : File.separatorChar)
                .append("database").append(File.separator).append("yc-db").toString();
    }

    @Override
    public void initCredentials() {
        // The external file takes priority, and the embedded defaults apply only when it is
        // absent.
        if (isConfigPresent()) {
            s_logger.info("Initializing H2 DB server credentials");
            Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            // String.valueOf on a missing key yields the text "null" rather than a null reference,
            // so an absent property becomes the literal string "null" in the URL, user or
            // password.
            dbURL = String.valueOf(h2Properties.get(H2_URL));
            dbUser = String.valueOf(h2Properties.get(H2_USER));
            dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
        } else {
            s_logger.info("Initializing embedded H2 DB credentials");
            // Fallback for embedded mode, which uses the file-based URL and the fixed credentials
            // defined above.
            dbURL = DB_URL;
            dbUser = DB_USER;
            dbPassword = DB_PASSWORD;
        }
    }

    /**
     * Guards startMonitoring so only the first call schedules a timer. It is volatile so the flag
     * written inside the lock is seen by other threads.
     */
    private static volatile boolean monitorStarted = Boolean.FALSE;

    public static void startMonitoring(final HikariDataSource dataSource) {
        // The check and the set happen under one lock, so two concurrent callers cannot both pass
        // and start two timers.
        synchronized (JDBCConnector.class) {
            if (monitorStarted) {
                return;
            }
            monitorStarted = true;
        }

        // A daemon timer thread does not keep the JVM alive at shutdown.
        Timer timer = new Timer("H2-HikariCP-Monitor", true); // 'true' marks it as a daemon thread

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();

                    // Counts come from the data source passed in, while the pool name comes from
                    // the class's own residentDBDataSource field.
                    System.out.printf(
                            "H2 HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            residentDBDataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection()
                    );
                } catch (Exception e) {
                    // Catching here keeps the timer alive. An exception escaping run() would
                    // cancel the Timer and stop all later reports.
                    System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
                }
            }
        }, 0, 10_000);
    }

    /**
     * The one pool shared by every connection this class hands out. It is set lazily by
     * initDataSource.
     */
    private static HikariDataSource residentDBDataSource = null;

    @Override
    public Connection getConnection() throws SQLException {
        // Each call goes through initDataSource, so the pool is built on first use and reused
        // afterwards. Callers must close the returned connection so it goes back to the pool.
        residentDBDataSource = initDataSource();
        return residentDBDataSource.getConnection();
    }

    private static HikariDataSource initDataSource() {
        if(residentDBDataSource == null) {
            synchronized (H2DBCreator.class) {
                // The re-check under the lock ensures only one pool is built when several threads
                // ask for a connection at once.
                if (residentDBDataSource == null) {
                    residentDBDataSource = buildDataSource();
                    s_logger.info("H2: Initialized the connection pool - " + residentDBDataSource.getPoolName());
                }
            }
        }
        return residentDBDataSource;
    }

    private static HikariDataSource buildDataSource() {
        HikariConfig config = new HikariConfig();
        // System.nanoTime gives each pool built its own name, so the JMX MBeans registered per
        // pool name do not clash.
        config.setPoolName("H2-Pool-"+System.nanoTime());
        config.setDriverClassName(Driver.class.getName());
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);
        // Up to 10 connections, with 5 kept idle. Idle connections above the minimum are retired
        // after 30 s, a borrower waits at most 10 s before getConnection fails, and any connection
        // is replaced after 30 min.
        config.setMaximumPoolSize(10);                  // max connections
        config.setMinimumIdle(5);                       // min idle
        config.setIdleTimeout(30000);                   // idle time in ms
        config.setConnectionTimeout(10000);             // connection timeout in ms
        config.setMaxLifetime(1800000);             // 30 min
        // A connection held longer than 5 s without being closed is logged as a possible leak. It
        // is not reclaimed.
        config.setLeakDetectionThreshold(5000); // 5 seconds

        // Enable JMX MBeans
        config.setRegisterMbeans(Boolean.TRUE);

        // Also assigns the shared field directly, so initDataSource gets the same object back
        // either way.
        residentDBDataSource = new HikariDataSource(config);
        return residentDBDataSource;
    }

    @Override
    public boolean isConfigPresent() {
        // The presence of this file is what switches initCredentials between server and embedded
        // mode.
        return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
    }

    @Override
    public void createUserTable() {
        // Same pattern as the other create methods: IF NOT EXISTS makes repeated calls harmless,
        // and any SQL error is logged, not thrown.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createUserTable = "CREATE TABLE IF NOT EXISTS user_ee (user_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " email VARCHAR(100), name VARCHAR(250), is_verified BOOLEAN NOT NULL DEFAULT TRUE,"
                    + " last_visited_org_id INT, default_org_id INT, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
            statement.executeUpdate(createUserTable);
            s_logger.info("user table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create user table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createYCAnalysisLimitTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createOrgTable = "CREATE TABLE IF NOT EXISTS yc_analysis_limit (yc_analysis_limit_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " user_id INT NOT NULL, ac_monthly_limit INT, ic_monthly_limit INT, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (user_id) REFERENCES user_ee (user_id))";
            statement.executeUpdate(createOrgTable);
            s_logger.info("yc_analysis_limit table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create yc_analysis_limit table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createOrgTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createOrgTable = "CREATE TABLE IF NOT EXISTS org (org_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " org_name VARCHAR (100) NOT NULL, yc_analysis_limit_id INT, is_idp_group boolean not null default false,"
                    + " created_by INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id))";
            statement.executeUpdate(createOrgTable);
            s_logger.info("org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createUserOrgTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createUserOrgTable = "CREATE TABLE IF NOT EXISTS user_org ("
                    + "user_org_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " user_id INT NOT NULL, org_id INT NOT NULL, is_org_admin boolean not null default false,"
                    + " invitation_status VARCHAR(30), last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (user_id) REFERENCES user_ee (user_id), FOREIGN KEY (org_id) REFERENCES org (org_id))";
            statement.executeUpdate(createUserOrgTable);
            s_logger.info("user_org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create user_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createLicenseeOrgTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createLicenseeOrgTable = "CREATE TABLE IF NOT EXISTS licensee_org (licensee_org_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " org_id INT NOT NULL, licensee_name VARCHAR(100) NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (org_id) REFERENCES org (org_id))";
            statement.executeUpdate(createLicenseeOrgTable);
            s_logger.info("licensee_org table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create licensee_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createRole() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Holds the role names MEMBER, ADMIN and SUPER_ADMIN that insertRoles adds and that
            // updateUserOrg looks up.
            String createRoleTable = "CREATE TABLE IF NOT EXISTS role (role_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " role VARCHAR(30) NOT NULL )";
            statement.executeUpdate(createRoleTable);
            s_logger.info("role table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create role table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Migration that adds user_org.role_id if it is absent, then backfills it from is_org_admin.
     * It needs the role table to already hold the three roles.
     */
    @Override
    public void updateUserOrg() {
        try (Connection connection = getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // Check if the role_id column exists in the user_org table
                String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
                try (ResultSet rs = statement.executeQuery(query)) {
                    if (rs.next()) {
                        s_logger.info("Column 'role_id' already exists.");
                    } else {
                        String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
                        statement.executeUpdate(addRoleColumn);
                        s_logger.info("role_id column added successfully.");
                    }
                    rs.close();
                }

                // Each query reuses the same Statement, and each result set is closed before the
                // next query runs on it.
                String superAdminQuery = "SELECT * FROM role WHERE role = 'SUPER_ADMIN'";
                String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
                String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";

                int superAdminRoleId = 0;
                int adminRoleId = 0;
                int memberRoleId = 0;
                try (ResultSet rs1 = statement.executeQuery(superAdminQuery)) {
                    // If any lookup fails, the exception skips the UPDATE and is logged by the
                    // outer catch, so no rows change.
                    Role role = RoleResidentDAO.map(rs1);
                    superAdminRoleId = role.getRoleId();
                    rs1.close();
                }
                try (ResultSet rs2 = statement.executeQuery(adminQuery)) {
                    Role role = RoleResidentDAO.map(rs2);
                    adminRoleId = role.getRoleId();
                    rs2.close();
                }
                try (ResultSet rs3 = statement.executeQuery(memberQuery)) {
                    Role role = RoleResidentDAO.map(rs3);
                    memberRoleId = role.getRoleId();
                    rs3.close();
                }

                // Every row whose role is not SUPER_ADMIN is set from its is_org_admin flag. For
                // example, with ADMIN=2, MEMBER=1 and SUPER_ADMIN=3, an admin row with role_id
                // NULL becomes 2, a non-admin row with role_id 2 becomes 1, and a row with role_id
                // 3 is left alone. So rerunning this also overwrites roles set later, except
                // SUPER_ADMIN.
                String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN " + adminRoleId + " ELSE " + memberRoleId + " END WHERE role_id IS NULL OR role_id <> " + superAdminRoleId;
                statement.executeUpdate(insertRoleColumn);
                s_logger.info("Updated roles in user_org for old records successfully.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * No-op for this database, as are the next four methods: they return without touching any
     * table.
     */
    @Override
    public void createLogErrorTable() {
    }

    @Override
    public void createYCIncidentsInfoTable() {
    }

    @Override
    public void createKeyValueTable() {
    }

    @Override
    public void alterYCIncidentsInfoTable() {
    }

    @Override
    public void createM3MetricsTables() {
    }

    @Override
    public void createSeatLicenseTrackerTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Stands alone, with no foreign keys, so it can be created in any order.
            String createSeatLicenseTrackerTable = "CREATE TABLE IF NOT EXISTS seat_license_tracker (seat_license_tracker_id INT AUTO_INCREMENT PRIMARY KEY, user_count INT NOT NULL,"
                    + " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP )";

            statement.executeUpdate(createSeatLicenseTrackerTable);
            s_logger.info("seat_license_tracker table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create seat_license_tracker table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void insertRoles() {
        try {
            // Seeds roles only when selectAll returns null or empty, so a table that already has
            // any row is never topped up.
            List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
            if (roles == null || roles.size() == 0) {
                s_logger.info("Inserting roles");
                RoleDAO dao = RoleDAOFactory.getRoleDAO();
                // One Role object is reused for all three inserts, with only its name changed
                // between them. The order is MEMBER, ADMIN, then SUPER_ADMIN.
                Role role = new Role();
                role.setRole(RoleEnum.MEMBER.name());
                dao.insert(role);
                role.setRole(RoleEnum.ADMIN.name());
                dao.insert(role);
                role.setRole(RoleEnum.SUPER_ADMIN.name());
                dao.insert(role);
                s_logger.info("Inserted roles");
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert roles - "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createIdpGroupMapperTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createIdpGroupMapperTable = "CREATE TABLE IF NOT EXISTS idp_group_mapper (idp_group_mapper_id INT AUTO_INCREMENT PRIMARY KEY,"
                    + " idp_group_name VARCHAR (100) NOT NULL, org_id INT, modified_by INT, modified_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (org_id) REFERENCES org (org_id), FOREIGN KEY (modified_by) REFERENCES user_ee (user_id))";
            statement.executeUpdate(createIdpGroupMapperTable);
            s_logger.info("idp_group_mapper table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create idp_group_mapper table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createIndex(String indexName, String query) {
        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?")) {
            pstmt.setString(1, indexName);
            try (ResultSet rs = pstmt.executeQuery()) {
                // The index is created only when the COUNT row exists and equals 0. A count of 1
                // or more, or no row at all, is reported as already existing.
                if (!(rs.next() && rs.getInt(1) == 0)) {
                    s_logger.info("Index " + indexName + " already exists.");
                } else {
                    try (Statement stmt = connection.createStatement()) {
                        stmt.execute(query);
                        s_logger.info("Created index " + indexName + ".");
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to create index " + indexName + " due to " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createAppLogMyPatternTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // A table of patterns keyed by org_id, with no foreign key.
            // alterYcApplogMyPatternTable later widens pattern and adds api_key.
            String createYCAnalysisLimitTable = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (")
                    .append("    applog_my_pattern_id INT PRIMARY KEY AUTO_INCREMENT, ")
                    .append("    org_id INT NOT NULL, ")
                    .append("    pattern varchar(250) NOT NULL, ")
                    .append("    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
                    .append(");")
                    .toString();

            statement.executeUpdate(createYCAnalysisLimitTable);
            s_logger.info("applog_my_pattern table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create applog_my_pattern table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Intentionally does nothing for this database.
     */
    @Override
    public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {
        // Ignore
    }

    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {
        String tableName = "yc_applog_my_pattern";
        String patternCol = "pattern";
        String apiKeyCol = "api_key";
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // The names are concatenated from fixed local strings, so the lookup is always for
            // yc_applog_my_pattern.pattern.
            String checkPatternType = "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + patternCol + "'";
            try (ResultSet rs = statement.executeQuery(checkPatternType)) {
                // If no row comes back, for example when the table does not exist, the type change
                // is skipped silently.
                if (rs.next()) {
                    String currentType = rs.getString("DATA_TYPE");
                    // Any reported type other than TEXT triggers the change, so varchar(250) from
                    // createAppLogMyPatternTable is converted. Rerunning once it is TEXT does
                    // nothing.
                    if (!"TEXT".equalsIgnoreCase(currentType)) {
                        String alterTable = "ALTER TABLE yc_applog_my_pattern ALTER COLUMN pattern TEXT";
                        statement.executeUpdate(alterTable);
                        s_logger.info("alterYcApplogMyPatternTable: pattern column altered to TEXT successfully.");
                    }  else {
                        s_logger.info("alterYcApplogMyPatternTable: pattern column already TEXT. No need to alter.");
                    }
                }
            }

            String checkApiKey = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + apiKeyCol + "'";
            try (ResultSet rs = statement.executeQuery(checkApiKey)) {
                // Adds api_key only when it is absent, so this migration can run on every start.
                if (rs.next()) {
                    s_logger.info("alterYcApplogMyPatternTable: api_key column already exists. No need to add.");
                } else {
                    String addApiKey = "ALTER TABLE yc_applog_my_pattern ADD COLUMN api_key VARCHAR(255)";
                    statement.executeUpdate(addApiKey);
                    s_logger.info("alterYcApplogMyPatternTable: api_key column added successfully.");
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to alter alterYcApplogMyPatternTable() : " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void updateOrg() {
        try (Connection connection = getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // Check if the is_idp_group column exists in the org table
                String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'org' AND COLUMN_NAME = 'is_idp_group' LIMIT 1";
                try (ResultSet rs = statement.executeQuery(query)) {
                    if (rs.next()) {
                        s_logger.info("Column 'is_idp_group' already exists.");
                    } else {
                        String addRoleColumn = "ALTER TABLE org ADD COLUMN is_idp_group boolean not null default false";
                        statement.executeUpdate(addRoleColumn);
                        s_logger.info("is_idp_group column added successfully.");
                    }
                    rs.close();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createConversationsTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createConversationsTable = "CREATE TABLE IF NOT EXISTS yb_conversations (conversation_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " user_id INT NOT NULL, title VARCHAR (500) NOT NULL, created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE)";
            statement.executeUpdate(createConversationsTable);
            s_logger.info("conversations table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create conversations table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createMessagesTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Must follow createConversationsTable. Deleting a conversation or a user cascades to
            // its messages.
            String createMessagesTable = "CREATE TABLE IF NOT EXISTS yb_messages (message_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " conversation_id BIGINT NOT NULL, user_id INT NOT NULL, role VARCHAR(20) NOT NULL,"
                    + "content TEXT NOT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + " FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE,"
                    + " FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE)";
            statement.executeUpdate(createMessagesTable);
            s_logger.info("conversations table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create conversations table in DB: " + ExceptionUtil.getDetails(e));
        }    }

    @Override
    public void createDocumentTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Must come after both the conversations and messages tables. Deleting either parent
            // row cascades to its documents.
            String createMessagesTable = "CREATE TABLE IF NOT EXISTS yb_documents ("
                    +"document_id BIGINT AUTO_INCREMENT PRIMARY KEY, conversation_id BIGINT NOT NULL,"
                    +"message_id BIGINT NOT NULL, filename VARCHAR(255) NOT NULL,"
                    +"size_bytes BIGINT NOT NULL,sha256 CHAR(64) NOT NULL,"
                    +"storage_type VARCHAR(16) NOT NULL,doc_path TEXT NOT NULL,"
                    +"created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP(),"
                    +"created_by INT,"
                    +"FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE,"
                    +"FOREIGN KEY (message_id) REFERENCES yb_messages(message_id) ON DELETE CASCADE"
                    +")";
            statement.executeUpdate(createMessagesTable);
            s_logger.info("conversations table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create conversations table in DB: " + ExceptionUtil.getDetails(e));
        }    }


}
