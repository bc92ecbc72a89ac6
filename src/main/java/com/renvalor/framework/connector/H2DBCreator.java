/*
 * Provisions and migrates the H2 schema for the enterprise store and serves pooled JDBC
 * connections to it. A lazily built singleton shares static credentials, chosen by initCredentials
 * either from a properties file or from an embedded file-database URL, and the HikariCP pool is
 * built from those credentials on the first getConnection call. Most schema methods borrow their
 * own pooled connection and run repeatable DDL, either CREATE TABLE IF NOT EXISTS or an
 * INFORMATION_SCHEMA lookup before an ALTER, and they log any failure instead of rethrowing it.
 * Tables with foreign keys need their referenced tables to exist first, so callers must invoke the
 * create methods in dependency order.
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

/**
 * Extends EnterpriseDBCreater with H2-specific DDL, and leaves several of its hooks as no-ops on
 * this backend.
 */
public class H2DBCreator extends EnterpriseDBCreater {

	private final static Logger s_logger = LogManager.getLogger(H2DBCreator.class);

	// JDBC driver name and database URL
	private static final String	DB_DRIVER_NAME = "org.h2.Driver";
	/**
	 * Built during class initialization, so dbFilePath and FileUtil run as soon as the class
	 * loads. DATABASE_TO_UPPER=false keeps unquoted identifiers in the case they are written,
	 * which is why the INFORMATION_SCHEMA lookups below compare against lowercase table and column
	 * names. AUTO_SERVER=TRUE lets several processes open the same file database, with the first
	 * one serving the others.
	 */
	private static final String DB_JDBC_URL = "jdbc:h2:" + dbFilePath() + ";DATABASE_TO_UPPER=false;AUTO_SERVER=TRUE";
	/**
	 * Fallback credentials for the embedded file database, used only when no connector properties
	 * file is present.
	 */
	private static final String DB_USERNAME = "username";
	private static final String DB_PASSWORD = "password";

	/**
	 * Optional connector properties file. Its presence alone switches initCredentials to server
	 * mode, and the three keys below are read from it.
	 */
	private static final String H2DB_CONNECTOR_PROPS = "h2-connector.xml";
	private static final String H2_URL = "H2_URL";
	private static final String H2_USER = "H2_USER";
	private static final String H2_PASSWORD = "H2_PASSWORD";

	/**
	 * Shared by all instances and read by buildDataSource at the moment the pool is built.
	 * initCredentials must fill them before the first getConnection, and changing them later has
	 * no effect until closeDataSource discards the existing pool.
	 */
	private static String dbURL;
	private static String dbUser;
	private static String dbPassword;

	/**
	 * Lazily created singleton, guarded by the class monitor in getInstance and cleared by reset.
	 */
	private static H2DBCreator h2DBCreator;

	/**
	 * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
	 * the second test inside the lock stops two racing threads from both constructing one.
	 * Construction runs the base type's init, so the first caller bears its cost.
	 */
	public static H2DBCreator getInstance() {
		s_logger.info("H2DBCreator - " + h2DBCreator);
		
		if (h2DBCreator == null) {
			synchronized (H2DBCreator.class) {
				if (h2DBCreator == null) {
					h2DBCreator = new H2DBCreator();
				}
			}
		}

		return h2DBCreator;
	}

	/**
	 * Drops only the singleton reference. The static credentials and the pooled data source stay
	 * in place, so the next getInstance builds a fresh instance that still shares the old pool
	 * unless closeDataSource is also called.
	 */
	public static void reset() {
		h2DBCreator = null;
	}

	/**
	 * Builds the database file path from the upload directory, falling back to the working
	 * directory when FileUtil returns no valid path. A separator is added only when missing: on a
	 * Unix-like system both "/srv/up" and "/srv/up/" give "/srv/up/database/yc-db", and an invalid
	 * directory gives "./database/yc-db".
	 */
	public static String dbFilePath() {
		final String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
		final String uploadDir = (StringUtil.isValid(uploadDirectory)) ? uploadDirectory : ".";
		return new StringBuilder(uploadDir)
			.append((uploadDir.endsWith(File.separator)) ? "" : File.separatorChar)
			.append("database").append(File.separator)
			.append("yc-db").toString();
	}
	
	private H2DBCreator() {
		this.init();
	}

	/**
	 * With the properties file present, each value passes through String.valueOf, so a missing key
	 * leaves the literal text "null" in that field rather than a Java null. Without the file, the
	 * embedded file URL and the built-in credentials are used.
	 */
	public void initCredentials() {
		if (isConfigPresent()) {
			s_logger.info("Initializing H2 DB server credentials");
			final Properties h2Properties = FileUtil.loadProperties(H2DB_CONNECTOR_PROPS);
			dbURL = String.valueOf(h2Properties.get(H2_URL));
			dbUser = String.valueOf(h2Properties.get(H2_USER));
			dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
		} else {
			s_logger.info("Initializing embedded H2 DB credentials");
			dbURL = DB_JDBC_URL;
			dbUser = DB_USERNAME;
			dbPassword = DB_PASSWORD;
		}
	}
	

	/**
	 * Set once per JVM and never cleared, not even by closeDataSource, so at most one monitor
	 * timer is ever started.
	 */
	private static volatile boolean monitorStarted = Boolean.FALSE;

	/**
	 * The flag is tested and set inside the lock so that concurrent callers start only one timer;
	 * the timer itself is created after the lock is released. It runs on a daemon thread, so it
	 * does not keep the JVM alive, and it prints the pool counters to standard output at once and
	 * then every 10000 ms. It reports only on the data source passed here, so a pool rebuilt later
	 * is not picked up.
	 */
	public static void startMonitoring(HikariDataSource dataSource) {
	    synchronized (JDBCConnector.class) {
	        if (monitorStarted) return;
	        monitorStarted = true;
	    }

	    Timer timer = new Timer("H2-HikariCP-Monitor", true);
	    timer.scheduleAtFixedRate(new TimerTask() {
	        @Override
	        public void run() {
	            // Exceptions are caught on each run because an exception escaping a TimerTask
	            // cancels the whole Timer and stops all later reports.
	            try {
	                HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
	                System.out.printf("H2 HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
	                        dataSource.getPoolName(),
	                        poolBean.getTotalConnections(),
	                        poolBean.getActiveConnections(),
	                        poolBean.getIdleConnections(),
	                        poolBean.getThreadsAwaitingConnection());
	            } catch (Exception e) {
	                System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
	            }
	        }
	    }, 0, 10000);
	}
	
	/**
	 * volatile so that a thread taking the unlocked fast path in initDataSource sees a fully
	 * constructed pool, never a partly published reference.
	 */
	private static volatile HikariDataSource residentDBDataSource = null;

	/**
	 * Builds the pool on first use. The caller owns the returned connection and must close it to
	 * hand it back to the pool; every method here does so through try-with-resources.
	 */
	public Connection getConnection() throws SQLException {
		return initDataSource().getConnection();
	}

	/**
	 * Same double-checked pattern as getInstance, so concurrent first callers share a single pool.
	 */
	private static HikariDataSource initDataSource() {
		if (residentDBDataSource == null) {
			synchronized (H2DBCreator.class) {
				if (residentDBDataSource == null) {
					residentDBDataSource = buildDataSource();
					s_logger.info("H2: Initialized the connection pool - " + residentDBDataSource.getPoolName()); 
				}
			}
		}

		return residentDBDataSource;
	}

	/**
	 * Reads the static credentials as they stand at this moment, so initCredentials must have run
	 * first; if they are still null, the pool has no JDBC URL to open.
	 */
	private static HikariDataSource buildDataSource() {
		final HikariConfig config = new HikariConfig();
		// System.nanoTime gives each pool, including one rebuilt after closeDataSource, a distinct
		// name, which keeps the JMX beans registered under that name from clashing.
		config.setPoolName("H2-Pool-" + System.nanoTime());
		config.setDriverClassName(Driver.class.getName());
		config.setJdbcUrl(dbURL);
		config.setUsername(dbUser);
		config.setPassword(dbPassword);

		// At most 10 connections. Hikari keeps at least 5 idle, retires idle connections above
		// that minimum after 30 s, waits up to 10 s for a free connection before getConnection
		// throws, and replaces any connection after 30 minutes.
		config.setMaximumPoolSize(10);
		config.setMinimumIdle(5);
		config.setIdleTimeout(30000);
		config.setConnectionTimeout(10000);
		config.setMaxLifetime(1800000);

		// Leak detection
		config.setLeakDetectionThreshold(5000);

		// Enable JMX
		config.setRegisterMbeans(Boolean.TRUE);

		// Constructing the data source starts the pool at once, so unreachable databases or bad
		// credentials surface here as an exception on the first getConnection. Any connection held
		// longer than the 5000 ms leak threshold is logged by Hikari as a possible leak, so a slow
		// migration step can produce that warning.
		return new HikariDataSource(config);
	}

	/**
	 * Closes the pool and clears the reference under a lock, so the next getConnection builds a
	 * new pool from whatever credentials are then in the static fields. When no pool has been
	 * built, it does nothing.
	 */
	public static void closeDataSource() {
		synchronized (PostgresDBCreator.class) {
			if (residentDBDataSource != null) {
				residentDBDataSource.close();
				residentDBDataSource = null;
			}
		}
	}

	/**
	 * True when FileUtil reports that the connector properties file exists; this alone decides
	 * between server and embedded mode in initCredentials.
	 */
	public boolean isConfigPresent() {
		return FileUtil.exists(H2DB_CONNECTOR_PROPS);
	}

	/**
	 * Several other tables reference user_ee.user_id, so this table must be created first. IF NOT
	 * EXISTS makes reruns a no-op, and because errors are only logged, a caller cannot tell a
	 * failed creation from a successful one.
	 */
	@Override
	public void createUserTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createUserTable = "CREATE TABLE IF NOT EXISTS user_ee" + " (user_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " email VARCHAR(100)," + " name VARCHAR(250),"
					+ " is_verified BOOLEAN NOT NULL DEFAULT TRUE," + " last_visited_org_id INT,"
					+ " default_org_id INT," + " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + ")";

			stmt.executeUpdate(createUserTable);
			s_logger.info("user table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create user table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Needs user_ee to exist because of its foreign key, and must be created before org, which
	 * references it. If user_ee is missing, the CREATE fails and the error is only logged.
	 */
	@Override
	public void createYCAnalysisLimitTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createOrgTable = "CREATE TABLE IF NOT EXISTS yc_analysis_limit" + " (yc_analysis_limit_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " user_id INT NOT NULL,"
					+ " ac_monthly_limit INT,"
					+ " ic_monthly_limit INT,"
					+ " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (user_id) REFERENCES user_ee (user_id)"
					+ ")";
					
					
			stmt.executeUpdate(createOrgTable);
			s_logger.info("yc_analysis_limit table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create yc_analysis_limit table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Depends on yc_analysis_limit through its foreign key and is itself referenced by user_org,
	 * licensee_org and idp_group_mapper, so it sits between them in creation order. updateOrg adds
	 * is_idp_group to an org table created without it.
	 */
	@Override
	public void createOrgTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createOrgTable = "CREATE TABLE IF NOT EXISTS org" + " (org_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " org_name VARCHAR (100) NOT NULL,"
					+ " yc_analysis_limit_id INT,"
					+ " is_idp_group boolean not null default false,"
					+ " created_by INT NOT NULL,"
					+ " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id)"
					+ ")";

			stmt.executeUpdate(createOrgTable);
			s_logger.info("org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Links users to orgs, so both user_ee and org must exist first. role_id is not part of this
	 * definition; updateUserOrg adds and fills it afterwards.
	 */
	@Override
	public void createUserOrgTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createUserOrgTable = "CREATE TABLE IF NOT EXISTS user_org" + " (user_org_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " user_id INT NOT NULL,"
					+ " org_id INT NOT NULL,"
					+ " is_org_admin boolean not null default false,"
					+ " invitation_status VARCHAR(30),"
					+ " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (user_id) REFERENCES user_ee (user_id),"
					+ " FOREIGN KEY (org_id) REFERENCES org (org_id)"
					+ ")";

			stmt.executeUpdate(createUserOrgTable);
			s_logger.info("user_org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create user_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Needs org first; each row ties one licensee name to one org.
	 */
	@Override
	public void createLicenseeOrgTable() {
		try (final Connection connection = this.getConnection();
			final Statement stmt = connection.createStatement()) {

			String createLicenseeOrgTable = "CREATE TABLE IF NOT EXISTS licensee_org" + " (licensee_org_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " org_id INT NOT NULL,"
					+ " licensee_name VARCHAR(100) NOT NULL,"
					+ " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (org_id) REFERENCES org (org_id)"
					+ ")";

			stmt.executeUpdate(createLicenseeOrgTable);
			s_logger.info("licensee_org table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create licensee_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This hook, the four below it and alterYCIncidentsInfoTableSummaryColumn all return without
	 * touching the database, so none of their tables or columns exist in an H2 store.
	 */
	@Override
	public void createLogErrorTable() {
		return;
	}
	
	@Override
	public void createYCIncidentsInfoTable() {
		return;
	}

	@Override
	public void createKeyValueTable() {
		return;
	}

	@Override
	public void alterYCIncidentsInfoTable() {
		return;
	}

	@Override
	public void createM3MetricsTables() {
		return;
	}

	/**
	 * Has no foreign keys, so it can be created in any order.
	 */
	@Override
	public void createSeatLicenseTrackerTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createSeatLicenseTrackerTable = "CREATE TABLE IF NOT EXISTS seat_license_tracker" + " (seat_license_tracker_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " user_count INT NOT NULL,"
					+ " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
					+ " )";

			stmt.executeUpdate(createSeatLicenseTrackerTable);
			s_logger.info("seat_license_tracker table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create seat_license_tracker table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Must exist before updateUserOrg, which looks up role ids in this table by name.
	 */
	@Override
	public void createRole() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createRoleTable = "CREATE TABLE IF NOT EXISTS role" + " (role_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " role VARCHAR(30) NOT NULL"
					+ " )";

			stmt.executeUpdate(createRoleTable);
			s_logger.info("role table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create role table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Seeds the three role names only when selectAll returns null or an empty list, so reruns
	 * leave a populated table alone, and a table holding even one role is not topped up. One Role
	 * object is reused, with its name changed before each insert. Failures from the DAO are only
	 * logged.
	 */
	@Override
	public void insertRoles() {
		try { 
			List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
			
			if (roles == null || roles.size() == 0) {
				s_logger.info("Inserting roles");
				RoleDAO dao = RoleDAOFactory.getRoleDAO();
				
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
			s_logger.error("Failed to insert roles - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Migrates user_org to role ids in three steps on one Statement: it adds role_id if missing,
	 * looks up the SUPER_ADMIN, ADMIN and MEMBER ids by name, then rewrites role_id from
	 * is_org_admin. Each query on the shared Statement closes its previous ResultSet, so every
	 * result is read inside its own block before the next query runs.
	 */
	@Override
	public void updateUserOrg() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
	        
			try (ResultSet rs = stmt.executeQuery(query)) {
	            if (rs.next()) {
	                // The column exists
	            	s_logger.info("Column 'role_id' already exists.");
	            } else {
	                // The column does not exist, so we add it
	            	String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
	            	// Running this update on the same Statement closes rs; closing an already
	            	// closed ResultSet at the end of the try is a no-op under JDBC.
	            	stmt.executeUpdate(addRoleColumn);
	            	s_logger.info("role_id column added successfully.");
	            }
	        }

	        String superAdminQuery = "SELECT * FROM role WHERE role = 'SUPER_ADMIN'";
	        String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
	        String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
	        
	        int superAdminRoleId = 0;
	        int adminRoleId = 0;
	        int memberRoleId = 0;
	        
	        try (ResultSet rs1 = stmt.executeQuery(superAdminQuery)) {
	        	Role role = RoleResidentDAO.map(rs1);
	        	superAdminRoleId = role.getRoleId();
	        }
	        
	        try (ResultSet rs2 = stmt.executeQuery(adminQuery)) {
	        	Role role = RoleResidentDAO.map(rs2);
	        	adminRoleId = role.getRoleId();
	        }
	        
	        try (ResultSet rs3 = stmt.executeQuery(memberQuery)) {
	        	Role role = RoleResidentDAO.map(rs3);
	        	memberRoleId = role.getRoleId();
	        }
	        
	        
	        // Runs on every call, not only once: every row whose role_id is null or differs from
	        // the super-admin id is reset from is_org_admin. With SUPER_ADMIN=3, ADMIN=2 and
	        // MEMBER=1, a row with is_org_admin true and role_id null becomes 2, a row with
	        // is_org_admin false and role_id 2 becomes 1, and a row with role_id 3 is left alone.
	        String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN " + adminRoleId + " ELSE " + memberRoleId + " END WHERE role_id IS NULL OR role_id <> " + superAdminRoleId;
	        stmt.executeUpdate(insertRoleColumn);
	        
	        s_logger.info("Updated roles in user_org for old records successfully.");			

		} catch (Exception e) {
			s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Needs org and user_ee first. org_id and modified_by are nullable, so a mapping row can exist
	 * without an org or an editor.
	 */
	@Override
	public void createIdpGroupMapperTable() {
		
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String createIdpGroupMapperTable = "CREATE TABLE IF NOT EXISTS idp_group_mapper" + " (idp_group_mapper_id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " idp_group_name VARCHAR (100) NOT NULL,"
					+ " org_id INT,"
					+ " modified_by INT,"
					+ " modified_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (org_id) REFERENCES org (org_id),"
					+ " FOREIGN KEY (modified_by) REFERENCES user_ee (user_id)"
					+ ")";

			stmt.executeUpdate(createIdpGroupMapperTable);
			s_logger.info("idp_group_mapper table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create idp_group_mapper table in DB: " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * Creates the index only when INFORMATION_SCHEMA.INDEXES lists none under the exact name
	 * given, then runs the caller's DDL text unchanged. indexName is used only for this check and
	 * for the logs, so the query must create an index with exactly that name, matching case too;
	 * otherwise the check never matches and the query runs again on every call.
	 */
	@Override
	public void createIndex(String indexName, String query) {
		String checkIndexQuery = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?";
		
		try (final Connection connection = this.getConnection();
				final PreparedStatement pstmt = connection.prepareStatement(checkIndexQuery)) {
			pstmt.setString(1, indexName);
			try(ResultSet rs = pstmt.executeQuery();) {
				// COUNT(*) returns one row, so a nonzero count takes the else branch.
				if (rs.next() && rs.getInt(1) == 0) {
					try(Statement stmt = connection.createStatement();) {
						stmt.execute(query);
						s_logger.info("Created index " + indexName + ".");
					}
				} else {
					s_logger.info("Index " + indexName + " already exists.");
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to create index " + indexName + " due to " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Has no foreign key on org_id, so it can be created before org. alterYcApplogMyPatternTable
	 * later changes pattern to TEXT and adds api_key.
	 */
	@Override
	public void createAppLogMyPatternTable() {
		try (final Connection connection = this.getConnection();
			final Statement stmt = connection.createStatement()) {

			final String createYCAnalysisLimitTable = new StringBuilder()
					.append("CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (")
						.append("    applog_my_pattern_id INT PRIMARY KEY AUTO_INCREMENT, ")
						.append("    org_id INT NOT NULL, ")
						.append("    pattern varchar(250) NOT NULL, ")
						.append("    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
					.append(");").toString();

			stmt.executeUpdate(createYCAnalysisLimitTable);
			s_logger.info("applog_my_pattern table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create applog_my_pattern table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void alterYCIncidentsInfoTableSummaryColumn() throws java.sql.SQLException {
		return;
	}

	/**
	 * Declared to throw SQLException, but it catches every exception and logs it. If the table
	 * does not exist, the type lookup finds no row and is skipped, while the api_key step then
	 * attempts its ALTER, which fails and is logged.
	 */
	@Override
	public void alterYcApplogMyPatternTable() throws java.sql.SQLException {
		final String tableName = "yc_applog_my_pattern";
		final String patternCol = "pattern";
		final String apiKeyCol = "api_key";
		
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {
			
			// Find the data type of pattern
            final String checkPatternType = "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + patternCol + "'";
			try (ResultSet rs = stmt.executeQuery(checkPatternType)) {
				if (rs.next()) {
					String currentType = rs.getString("DATA_TYPE");

					// Any reported type other than TEXT, compared without regard to case, triggers
					// the ALTER; if H2 reports the converted column under another type name, this
					// ALTER runs again on every call.
					if (!"TEXT".equalsIgnoreCase(currentType)) {
						 String alterTable = "ALTER TABLE yc_applog_my_pattern ALTER COLUMN pattern TEXT";
						 stmt.executeUpdate(alterTable);
						 s_logger.info("alterYcApplogMyPatternTable: pattern column altered to TEXT successfully.");
					} else {
						s_logger.info("alterYcApplogMyPatternTable: pattern column already TEXT. No need to alter.");
					}
				}
			}
			
			// Check whether the api_key column exists
			final String checkApiKey = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + apiKeyCol + "'";
			
			try (ResultSet rs = stmt.executeQuery(checkApiKey)) {
				if (rs.next()) {
					// The column exists
					s_logger.info("alterYcApplogMyPatternTable: api_key column already exists. No need to add.");
				} else {
					// The column does not exist, so we add it
					String addApiKey = "ALTER TABLE yc_applog_my_pattern ADD COLUMN api_key VARCHAR(255)";
					stmt.executeUpdate(addApiKey);
					s_logger.info("alterYcApplogMyPatternTable: api_key column added successfully.");
				}
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to alter alterYcApplogMyPatternTable() : " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Adds is_idp_group with a false default when it is missing, so existing rows receive false
	 * and satisfy the NOT NULL constraint.
	 */
	@Override
	public void updateOrg() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {

			String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'org' AND COLUMN_NAME = 'is_idp_group' LIMIT 1";
	        
			try (ResultSet rs = stmt.executeQuery(query)) {
	            if (rs.next()) {
	                // The column exists
	            	s_logger.info("Column 'is_idp_group' already exists.");
	            } else {
	                // The column does not exist, so we add it
	            	String addRoleColumn = "ALTER TABLE org ADD COLUMN is_idp_group boolean not null default false";
	            	stmt.executeUpdate(addRoleColumn);
	            	s_logger.info("is_idp_group column added successfully.");
	            }
	        }
		} catch (Exception e) {
			s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Needs user_ee first. ON DELETE CASCADE removes a user's conversations when the user is
	 * deleted, and through the cascades on yb_messages and yb_documents also their messages and
	 * documents.
	 */
	@Override
	public void createConversationsTable() {
		
		try (final Connection connection = this.getConnection();
			final Statement stmt = connection.createStatement()) {
	
			String createConversationsTable = "CREATE TABLE IF NOT EXISTS yb_conversations"
					+ " (conversation_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
					+ " user_id INT NOT NULL,"
					+ " title VARCHAR (500) NOT NULL,"
					+ " created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
					+ " updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE"
					+ ")";
	
			stmt.executeUpdate(createConversationsTable);
			s_logger.info("yb_conversations table created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create yb_conversations table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The four column additions and the last one each check INFORMATION_SCHEMA first and are
	 * skipped when the column exists, while step 5 runs unguarded on every call. All steps share
	 * one try block, so a failure in any step skips the steps after it and is only logged.
	 */
	@Override
	public void ybConversationsTableUpdates() {
		try (final Connection connection = this.getConnection();
			 final Statement stmt = connection.createStatement()) {
	
			// 1) Add report_name
			String q1 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'report_name'";
			try (ResultSet rs = stmt.executeQuery(q1)) {
				if (rs.next()) {
					s_logger.info("Column 'report_name' already exists in yb_conversations.");
				} else {
					stmt.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN report_name VARCHAR(300)");
					s_logger.info("Column 'report_name' added to yb_conversations.");
				}
			}
	
			// 2) Add app_name (VARCHAR)
			String q2 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'app_name'";
			try (ResultSet rs = stmt.executeQuery(q2)) {
				if (rs.next()) {
					s_logger.info("Column 'app_name' already exists in yb_conversations.");
				} else {
					stmt.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN app_name VARCHAR(30)");
					s_logger.info("Column 'app_name' added to yb_conversations.");
				}
			}
	
			// 3) Add ctx_id
			String q3 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'ctx_id'";
			try (ResultSet rs = stmt.executeQuery(q3)) {
				if (rs.next()) {
					s_logger.info("Column 'ctx_id' already exists in yb_conversations.");
				} else {
					stmt.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN ctx_id VARCHAR(100)");
					s_logger.info("Column 'ctx_id' added to yb_conversations.");
				}
			}
	
			// 4) Add ctx_type
			String q4 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'ctx_type'";
			try (ResultSet rs = stmt.executeQuery(q4)) {
				if (rs.next()) {
					s_logger.info("Column 'ctx_type' already exists in yb_conversations.");
				} else {
					stmt.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN ctx_type VARCHAR(50)");
					s_logger.info("Column 'ctx_type' added to yb_conversations.");
				}
			}
	
			// 5) Make user_id nullable
			stmt.executeUpdate("ALTER TABLE yb_conversations ALTER COLUMN user_id DROP NOT NULL");
			s_logger.info("Column 'user_id' made nullable in yb_conversations.");

			// 6) Add file_analysis_cache LONGTEXT
			String q6 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
						"WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'file_analysis_cache'";
			try (ResultSet rs = stmt.executeQuery(q6)) {
				if (rs.next()) {
					s_logger.info("Column 'file_analysis_cache' already exists in yb_conversations.");
				} else {
					stmt.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN file_analysis_cache LONGTEXT NULL");
					s_logger.info("Column 'file_analysis_cache' added to yb_conversations.");
				}
			}

		} catch (Exception e) {
			s_logger.error("Failed to update yb_conversations schema in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Needs yb_conversations and user_ee first, and yb_documents references it, so it is created
	 * between them. ybMessagesTableUpdates later makes user_id nullable.
	 */
	@Override
	public void createMessagesTable() {
		
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {
			
			String createMessagesTable = "CREATE TABLE IF NOT EXISTS yb_messages (message_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
					+ " conversation_id BIGINT NOT NULL,"
					+ " user_id INT NOT NULL,"
					+ " role VARCHAR(20) NOT NULL,"
					+ "content TEXT NOT NULL,"
					+ "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
					+ " FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE,"
					+ " FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE"
					+ ")";
			
			stmt.executeUpdate(createMessagesTable);
			s_logger.info("messages table created successfully.");
			
		} catch (Exception e) {
			s_logger.error("Failed to create messages table in DB: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Runs unguarded each time it is called, so the NOT NULL drop is issued even when user_id is
	 * already nullable; any error is only logged.
	 */
	@Override
	public void ybMessagesTableUpdates() {
		try (final Connection connection = this.getConnection();
			 final Statement stmt = connection.createStatement()) {
	
			// Make user_id nullable
			stmt.executeUpdate("ALTER TABLE yb_messages ALTER COLUMN user_id DROP NOT NULL");
			s_logger.info("Column 'user_id' made nullable in yb_messages.");
	
		} catch (Exception e) {
			s_logger.error("Failed to update yb_messages schema in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Needs both yb_conversations and yb_messages, so it is created last of the three, and
	 * deleting either parent row removes the matching document rows. CHAR(64) fits exactly the
	 * hexadecimal form of a SHA-256 digest, and created_by carries no foreign key.
	 */
	@Override
	public void createDocumentTable() {
		try (final Connection connection = this.getConnection();
				final Statement stmt = connection.createStatement()) {
			
			String createDocumentsTable = "CREATE TABLE IF NOT EXISTS yb_documents" 
					+ " (document_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
					+ " conversation_id BIGINT NOT NULL,"
					+ "message_id BIGINT NOT NULL,"
					+ " filename VARCHAR(255) NOT NULL,"
					+ "content_type VARCHAR(127),"
					+ "size_bytes BIGINT NOT NULL,"
					+ "sha256 CHAR(64) NOT NULL,"
					+ "storage_type VARCHAR(16) NOT NULL,"
					+ "doc_path TEXT NOT NULL,"
					+ "created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
					+ "created_by INT,"
					+ "FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE,"
					+ "FOREIGN KEY (message_id) REFERENCES yb_messages(message_id) ON DELETE CASCADE"
					+ ")";
			
			stmt.executeUpdate(createDocumentsTable);
			s_logger.info("documents table created successfully.");
			
		} catch (Exception e) {
			s_logger.error("Failed to create documents table in DB: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Adds log_type only when INFORMATION_SCHEMA shows it missing, so the call can be repeated. If
	 * yb_documents does not exist, the ALTER fails and is only logged.
	 */
	@Override
	public void updateYbDocumentTable(){
		try (final Connection connection = this.getConnection();
		  final Statement stmt = connection.createStatement()) {

		// 1) Add log_type
		String q1 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
				  "WHERE TABLE_NAME = 'yb_documents' AND COLUMN_NAME = 'log_type'";
		try (ResultSet rs = stmt.executeQuery(q1)) {
		  if (rs.next()) {
			s_logger.info("Column 'log_type' already exists in yb_documents.");
		  } else {
			stmt.executeUpdate("ALTER TABLE yb_documents ADD COLUMN log_type VARCHAR(32)");
			s_logger.info("Column 'log_type' added to yb_documents.");
		  }
		}
	  } catch (Exception e) {
		s_logger.error("Failed to alter yb_documents table: " + ExceptionUtil.getDetails(e));
	  }
	}
}
