/*
 * Manages PostgreSQL access for the application: credentials from connector-postgres.xml, a lazily
 * built HikariCP pool, and a schema bootstrap that replays a DDL text file. getInstance builds the
 * singleton once; its constructor runs init and then createDBThroughDDLFile. That method strips
 * comment and blank lines, splits the text on semicolons and sends each command through regex
 * checks. CREATE TABLE, CREATE INDEX, DROP TABLE and the ADD, ALTER and DROP COLUMN forms run only
 * after a lookup in information_schema or pg_indexes shows they would change something, so the
 * file can be replayed at every start. Errors are logged and swallowed at each level.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresDBCreator extends EnterpriseDBCreater {

    /**
     * Regex sources for classifying DDL commands. The ^-anchored entries only recognise a command
     * by its leading keywords, while the others capture table, column, type or index names for the
     * existence checks; each is compiled case-insensitively below.
     */
    public enum DBPattern {
        /**
         * Group 1 is the table and group 2 the column, each optionally wrapped in a backtick or
         * double quote. For example, "ALTER TABLE users ADD COLUMN email TEXT;" yields users and
         * email. Only single spaces between the keywords match here.
         */
        ALTER_TABLE_ADD_COLUMN(
                "ALTER TABLE [`\"]?(\\w+)[`\"]? ADD COLUMN [`\"]?(\\w+)[`\"]?"),
        /**
         * Groups are table, column, and the first word after TYPE. For example, "ALTER TABLE t
         * ALTER COLUMN c TYPE text" yields t, c and text.
         */
        ALTER_TABLE_ALTER_COLUMN(
                "ALTER TABLE [`\"]?(\\w+)[`\"]?\\s+ALTER COLUMN [`\"]?(\\w+)[`\"]?\\s+TYPE\\s+(\\w+)"),
        /**
         * An optional IF EXISTS is consumed, so group 2 is still the column name.
         */
        ALTER_TABLE_DROP_COLUMN(
                "ALTER TABLE [`\"]?(\\w+)[`\"]? DROP COLUMN (?:IF EXISTS )?[`\"]?(\\w+)[`\"]?"),
        ALTER_TABLE("^\\s*alter\\s+table"),
        CREATE_TABLE("^\\s*create\\s+table"),
        CREATE_INDEX("^\\s*create\\s+index"),
        DROP_TABLE_PATTERN("^\\s*drop\\s+table"),
        ADD_COLUM_PATTERN("\\badd\\b"),
        ALTER_COLUMN_PATTERN("\\balter\\s+column\\b"),
        DROP_COLUMN_PATTERN("\\bdrop\\b"),
        CREATE_TABLE_EXIST(
                "CREATE TABLE [`\"]?(\\w+)[`\"]?"),
        /**
         * Groups are index name, table, and the text inside the parentheses; createIndex reads
         * only the first two.
         */
        CREATE_INDEX_EXIST(
                "CREATE\\s+INDEX\\s+[`\"]?(\\w+)[`\"]?\\s+ON\\s+[`\"]?(\\w+)[`\"]?\\s*\\(([^\\)]+)\\)"),
        DROP_TABLE_EXIST(
                "DROP TABLE [`\"]?(\\w+)[`\"]?");
        private String pattern;

        DBPattern(String regex) {
            this.pattern = regex;
        }

        public String getPattern() {
            return pattern;
        }

    }

    private static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);

    public final static String CONNECTOR_PROPERTIES_LOCATION = "connector-postgres.xml";
    public final static String SQL_URL = "JDBC_URL";
    public final static String SQL_USER = "JDBC_USER";
    public final static String SQL_PASSWORD = "JDBC_PASSWORD";
    /**
     * Name of the JVM system property; a value of TRUE in any letter case makes
     * createDBThroughDDLFile return before reading the DDL file.
     */
    public final static String DB_MANUALLY_CREATE = "createDBManually";
    public final static String DDL_POSTGRES_TXT = "ddl_postgres_ee.txt";
    /**
     * Used both to split the DDL text into commands and to put the terminator back on each one.
     */
    public final static String DELIMITTER = ";";
    public final static String TRUE = "TRUE";

    /**
     * Filled by initCredentials and read only in buildDataSource, so a change takes effect only
     * when the pool is rebuilt after closeDataSource.
     */
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    private static PostgresDBCreator postgresDbCreator;

    /**
     * The DDL replay opens connections, so it runs after init. The DDL helpers receive the
     * connection as a parameter and never call getInstance, which keeps construction from
     * re-entering the singleton check.
     */
    private PostgresDBCreator() {
        init();
        createDBThroughDDLFile();
    }

    /**
     * Every exception is logged and not rethrown, so the constructor finishes and the singleton
     * exists even when schema creation fails.
     */
    public void createDBThroughDDLFile() {
        try {
            s_logger.info("Request came to createDBThroughDDLFile");
            if (TRUE.equalsIgnoreCase(System.getProperty(DB_MANUALLY_CREATE))) {
                s_logger.info("-DcreateDBManuallyis configured as true . So create DB automation process is skipping...");
                return;
            }
            // Only text that passes StringUtil.isValid is replayed; otherwise the method ends
            // quietly without logging that the automation started.
            String ddl = FileUtil.loadPropertiesBF(DDL_POSTGRES_TXT);
            if (StringUtil.isValid(ddl)) {
                s_logger.info("-DcreateDBManuallyis configured other than true. so create DB automation process started");
                postgresDbCreate(ddl);
                s_logger.info("DB automation process finishes...");
            }
        } catch (Exception e) {
            s_logger.error("Failed to create db in postgres:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Takes its own pooled connection through getInstance, so a first call also builds the
     * singleton and runs the DDL replay. The names are matched exactly as given, without
     * lowercasing. Any failure is logged and reported as false.
     */
    public static boolean columnExists(String table, String column) throws SQLException {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_SCHEMA = 'public' AND TABLE_NAME = ? AND COLUMN_NAME = ?";

        try (
                Connection con = PostgresDBCreator.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so the answer depends only on whether the count
                // is above zero.
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            s_logger.error("Failed in columnExists:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * Compiled once at class load and shared by every postgresDbCreate run.
     */
    public final static Pattern alterTablePattern = Pattern.compile(DBPattern.ALTER_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern createTablePattern = Pattern.compile(DBPattern.CREATE_TABLE.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern createIndexPattern = Pattern.compile(DBPattern.CREATE_INDEX.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern dropTablePattern = Pattern.compile(DBPattern.DROP_TABLE_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern addPattern = Pattern.compile(DBPattern.ADD_COLUM_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern alterColumnPattern = Pattern.compile(DBPattern.ALTER_COLUMN_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern dropColumnPattern = Pattern.compile(DBPattern.DROP_COLUMN_PATTERN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern alterTableDropColumn = Pattern.compile(DBPattern.ALTER_TABLE_DROP_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern alterTableColumn = Pattern.compile(DBPattern.ALTER_TABLE_ALTER_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern alterTableAddColumn = Pattern.compile(DBPattern.ALTER_TABLE_ADD_COLUMN.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern createTableExist = Pattern.compile(DBPattern.CREATE_TABLE_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern createIndexExist = Pattern.compile(DBPattern.CREATE_INDEX_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);
    public final static Pattern dropTableExist = Pattern.compile(DBPattern.DROP_TABLE_EXIST.getPattern(), Pattern.CASE_INSENSITIVE);

    /**
     * One connection and one Statement serve every command in the file. A failing command is
     * logged and the loop moves on, so later commands still run.
     */
    public void postgresDbCreate(String ddl) {
        try (Connection conn = getConnection();
             Statement statement = conn.createStatement()) {

            StringBuilder cleanedDdl = new StringBuilder();
            // \R splits on any line break, so files with \n, \r\n or \r endings are handled the
            // same way.
            String[] lines = ddl.split("\\R");

            for (String line : lines) {
                String trimmed = line.trim();
                // Only lines whose trimmed text starts with ## are dropped; ## later in a line
                // stays in the command.
                if (trimmed.startsWith("##") || trimmed.isEmpty()) {
                    continue;
                }
                // Joining with a space lets a statement span lines: "CREATE TABLE a (", "id INT",
                // ");" becomes "CREATE TABLE a ( id INT ); ".
                cleanedDdl.append(trimmed).append(" ");
            }

            // Every semicolon ends a command, including one inside a quoted literal. The blank
            // piece after the last semicolon is dropped by the isEmpty check below.
            String[] commands = cleanedDdl.toString().split(DELIMITTER);
            for (String command : commands) {
                String sqlCommand = command.trim();
                if (sqlCommand.isEmpty()) {
                    continue;
                }
                sqlCommand += DELIMITTER;
                // Inside the ALTER TABLE branch, ADD COLUMN is tried first, then ALTER COLUMN ...
                // TYPE, then DROP COLUMN. Anything else, such as ALTER TABLE t ADD CONSTRAINT ...,
                // runs with no existence check, and its error is only logged.
                if (alterTablePattern.matcher(sqlCommand).find()) {
                    if (alterTableAddColumn.matcher(sqlCommand).find()) {
                        addColumn(conn, statement, sqlCommand, alterTableAddColumn);
                    } else if (alterTableColumn.matcher(sqlCommand).find()) {
                        alterColumn(conn, statement, sqlCommand, alterTableColumn);
                    } else if (alterTableDropColumn.matcher(sqlCommand).find()) {
                        dropColumn(conn, statement, sqlCommand, alterTableDropColumn);
                    } else {
                        try {
                            statement.execute(sqlCommand);
                            s_logger.info("Executed (unhandled ALTER): " + sqlCommand);
                        } catch (SQLException ex) {
                            s_logger.info("Error executing command: " + sqlCommand);
                            s_logger.info("Reason: " + ex.getMessage());
                        }
                    }
                } else if (createTablePattern.matcher(sqlCommand).find()) {
                    createTable(conn, statement, sqlCommand, createTableExist);
                } else if (createIndexPattern.matcher(sqlCommand).find()) {
                    createIndex(conn, statement, sqlCommand, createIndexExist);
                } else if (dropTablePattern.matcher(sqlCommand).find()) {
                    dropTable(conn, statement, sqlCommand, dropTableExist);
                } else {
                    try {
                        int affectedRows = statement.executeUpdate(sqlCommand);
                        s_logger.info("Executed: " + sqlCommand + " (Affected rows: " + affectedRows + ")");
                    } catch (SQLException ex) {
                        // The message is lowercased before matching, so any driver message
                        // containing "duplicate" or "unique constraint" is treated as a repeat of
                        // earlier seed data and logged as skipped.
                        String msg = ex.getMessage().toLowerCase();

                        if (msg.contains("duplicate") || msg.contains("unique constraint")) {
                            s_logger.info("Skipping duplicate insert: " + sqlCommand);
                        } else {
                            s_logger.info("Error executing command: " + sqlCommand);
                            s_logger.info("Reason: " + ex.getMessage());
                        }
                    }
                }

            }
        } catch (Exception e) {
            s_logger.error("Failed to create the ddl tables: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * The DROP runs only when tableExists finds the captured name in the public schema. A failed
     * lookup reports false, so the drop is skipped.
     */
    public static void dropTable(Connection conn, Statement statement, String sqlCommand, Pattern dropTablePattern) {
        try {
            Matcher mCreate = dropTablePattern.matcher(sqlCommand);
            if (mCreate.find()) {
                String table = mCreate.group(1);
                Boolean isTablePresent = tableExists(conn, table);
                if (isTablePresent) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (DROP TABLE): " + table);
                } else {
                    s_logger.info("Skipped (drop table doesn't exists): " + table);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at dropTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Runs the statement only when pg_indexes has no index with that name on that table; both
     * names are lowercased for the lookup.
     */
    public static void createIndex(Connection conn, Statement statement, String sqlCommand, Pattern createIndexExist) throws SQLException {

        try {
            Matcher index = createIndexExist.matcher(sqlCommand);
            if (index.find()) {
                String indexName = index.group(1);
                String tableName = index.group(2);
                Boolean isIndex = shouldIndexCreated(conn, indexName, tableName);
                if (isIndex) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE INDEX): " + indexName);
                } else {
                    s_logger.info("Skipped (index already exists): " + indexName);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at createIndex:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * The table name is the first word after CREATE TABLE; the statement runs only when
     * shouldTableCreated says the table is absent.
     */
    public static void createTable(Connection conn, Statement statement, String sqlCommand, Pattern createTableExist) throws SQLException {
        try {
            Matcher mCreate = createTableExist.matcher(sqlCommand);
            if (mCreate.find()) {
                String table = mCreate.group(1);
                Boolean isTableExecuted = shouldTableCreated(conn, table);
                if (isTableExecuted) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (CREATE TABLE): " + table);
                } else {
                    s_logger.info("Skipped (table exists): " + table);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at createTable:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Executes the DROP only when the column is currently present, so replaying the file after the
     * column is gone logs a skip.
     */
    public static void dropColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableDropColumn) throws SQLException {
        try {
            Matcher mDrop = alterTableDropColumn.matcher(sqlCommand);
            if (mDrop.find()) {
                String table = mDrop.group(1);
                String column = mDrop.group(2);
                Boolean dropColumn = shouldColumnDropped(conn, table, column);
                if (dropColumn) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (DROP COLUMN): " + table);
                } else {
                    s_logger.info("Skipped (Drop column):" + table);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at dropColumn:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Compares the live column type with the word after TYPE and executes only when they differ,
     * so a repeated ALTER does nothing.
     */
    public static void alterColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableColumn) throws SQLException {
        try {
            Matcher mAlter = alterTableColumn.matcher(sqlCommand);
            if (mAlter.find()) {
                String table = mAlter.group(1);
                String column = mAlter.group(2);
                String targetType = mAlter.group(3);
                Boolean alterColumn = shouldColumnAltered(conn, table, column, targetType);

                if (alterColumn) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (ALTER COLUMN): " + column);
                } else {
                    s_logger.info("Skipped (column already has type " + targetType + "): " + column + " in " + table);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed at alterColumn:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Executes the ADD only when the column is absent, so a replay after the column was added logs
     * "column exists".
     */
    public static void addColumn(Connection conn, Statement statement, String sqlCommand, Pattern alterTableAddColumn) throws SQLException {

        try {
            Matcher mAdd = alterTableAddColumn.matcher(sqlCommand);

            if (mAdd.find()) {
                String table = mAdd.group(1);
                String column = mAdd.group(2);
                boolean isAltered = shouldColumnAdded(conn, table, column);
                if (isAltered) {
                    statement.execute(sqlCommand);
                    s_logger.info("Executed (ADD COLUMN): " + table);
                } else {
                    s_logger.info("Skipped (column exists): " + column + " in " + table);
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed at addColumn:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Returns TRUE only when the column is found; a failure of either the lookup or this wrapper
     * gives FALSE.
     */
    public static Boolean shouldColumnDropped(Connection conn, String table, String column) throws SQLException {
        try {
            if (columnExists(conn, table, column)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to drop the column:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * With target "text", a column reported as "integer" returns TRUE, while one reported as
     * "text" (case ignored) returns FALSE. A missing column or an unreadable type also returns
     * FALSE.
     */
    public static Boolean shouldColumnAltered(Connection conn, String table, String column, String targetType) throws SQLException {
        try {
            if (columnExists(conn, table, column)) {
                String currentType = getColumnDataType(conn, table, column);
                if (currentType != null && !currentType.equalsIgnoreCase(targetType)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to alter the column:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * The private columnExists returns false when its own query fails, so a failed lookup leads
     * here to TRUE and the ADD is attempted.
     */
    public static Boolean shouldColumnAdded(Connection conn, String table, String column) throws SQLException {
        try {
            if (!columnExists(conn, table, column)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to add the column: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * tableExists also reports false on a failed query, so that case returns TRUE and the CREATE
     * is attempted.
     */
    public static Boolean shouldTableCreated(Connection conn, String table) throws SQLException {
        try {
            if (!tableExists(conn, table)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed in to create the table:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * indexExists swallows its own errors and answers false, which makes this return TRUE and lets
     * the CREATE INDEX run.
     */
    public static Boolean shouldIndexCreated(Connection conn, String indexName, String tableName) throws SQLException {
        try {
            boolean exists = indexExists(conn, indexName, tableName);
            if (!exists) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed at shouldIndexCreated :" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * Names are lowercased because PostgreSQL stores unquoted identifiers in lower case in its
     * catalogs. SELECT EXISTS always yields one boolean row. The search covers only the public
     * schema.
     */
    private static boolean indexExists(Connection conn, String indexName, String tableName) throws SQLException {
        String sql = "SELECT EXISTS (" +
                "  SELECT 1 FROM pg_indexes " +
                "  WHERE schemaname = 'public' " +
                "  AND indexname = ? " +
                "  AND tablename = ?" +
                ")";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, indexName.toLowerCase());
            ps.setString(2, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed at indexExists:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the information_schema data_type text, such as "integer", "text" or "character
     * varying". Returns null when the column is not found or the query fails.
     */
    private static String getColumnDataType(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = "SELECT data_type " +
                "FROM information_schema.columns " +
                "WHERE table_schema = 'public' " +
                "AND table_name = ? " +
                "AND column_name = ?";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName.toLowerCase());
            ps.setString(2, columnName.toLowerCase());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("data_type");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get the columntype:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return null;
    }

    /**
     * Looks only in the public schema, using the lowercased name; a failed query is logged and
     * answered with false.
     */
    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        try {
            String sql = "SELECT EXISTS (" +
                    "   SELECT FROM information_schema.tables " +
                    "   WHERE table_schema = 'public' " +
                    "   AND table_name = ?" +
                    ")";

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, tableName.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getBoolean(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in tableExists:" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * Unlike the public overload, this one reuses the caller's connection and lowercases both
     * names before the lookup.
     */
    private static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        try {
            String sql = "SELECT EXISTS (" +
                    "   SELECT FROM information_schema.columns " +
                    "   WHERE table_schema = 'public' " +
                    "   AND table_name = ? " +
                    "   AND column_name = ?" +
                    ")";

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, tableName.toLowerCase());
                ps.setString(2, columnName.toLowerCase());

                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getBoolean(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in columnExists :" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return Boolean.FALSE;
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner one keeps two racing threads from both running the constructor and its DDL replay.
     */
    public static PostgresDBCreator getInstance() {
        if (postgresDbCreator == null) {
            synchronized (PostgresDBCreator.class) {
                if (postgresDbCreator == null) {
                    postgresDbCreator = new PostgresDBCreator();
                }
            }
        }
        return postgresDbCreator;
    }

    /**
     * Clears the singleton and the cached isPostGresConfigured flag, but leaves the pool open. The
     * next getInstance runs the constructor again, including the DDL replay, while closeDataSource
     * is what discards the pool.
     */
    public static void reset() {
        postgresDbCreator = null;
        isPostGresConfigured = null;
    }

    /**
     * Stays null until initCredentials loads the file, and isConfigPresent reports on exactly
     * that.
     */
    public static Properties postgresConnector = null;


    /**
     * If a key is missing, String.valueOf turns the null into the text "null", which is then
     * handed to the pool as the URL, user or password.
     */
    @Override
    public void initCredentials() {
        postgresConnector = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (postgresConnector != null) {
            dbURL = String.valueOf(postgresConnector.get(SQL_URL));
            dbUser = String.valueOf(postgresConnector.get(SQL_USER));
            dbPassword = String.valueOf(postgresConnector.get(SQL_PASSWORD));
        }
    }

    /**
     * volatile so that the unsynchronized first check in initDataSource sees a fully built pool
     * published by another thread.
     */
    private static volatile HikariDataSource postgresDBDataSource = null;

    /**
     * The first call anywhere builds the pool from the current credentials; each returned
     * connection must be closed by the caller to go back to the pool.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return initDataSource().getConnection();
    }


    private static HikariDataSource initDataSource() {
        if (postgresDBDataSource == null) {
            synchronized (PostgresDBCreator.class) {
                if (postgresDBDataSource == null) {
                    postgresDBDataSource = buildDataSource();
                    s_logger.info("PostgreSQL: Initialized the connection pool - " + postgresDBDataSource.getPoolName());
                }
            }
        }
        return postgresDBDataSource;
    }

    /**
     * Set under the class lock, so only the first startMonitoring call starts a timer until the
     * JVM ends.
     */
    private static volatile boolean monitorStarted = false;

    /**
     * The timer runs on a daemon thread, so it does not keep the JVM alive. It prints pool counts
     * to standard output immediately and then every 10000 ms; a failed read goes to standard error
     * and the timer keeps running.
     */
    public static void startMonitoring(HikariDataSource dataSource) {
        synchronized (PostgresDBCreator.class) {
            if (monitorStarted) return;
            monitorStarted = true;
        }

        Timer timer = new Timer("PostgreSQL-HikariCP-Monitor", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                    System.out.printf(
                            "PostgreSQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            postgresDBDataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection()
                    );
                } catch (Exception e) {
                    System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
                }
            }
        }, 0, 10000);
    }

    private static HikariDataSource buildDataSource() {
        HikariConfig config = new HikariConfig();
        // System.nanoTime gives each pool a distinct name, so a pool rebuilt after closeDataSource
        // registers its MBeans under a new name.
        config.setPoolName("PostgreSQL-Pool-" + System.nanoTime());
        config.setDriverClassName("org.postgresql.Driver");
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);
        // At most 10 connections, with 5 kept idle. Idle connections are retired after 30 s, a
        // caller waits up to 10 s for a connection, each connection is replaced after 30 min, and
        // one held for more than 5 s is logged as a possible leak.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(5);
        config.setIdleTimeout(30000);
        config.setConnectionTimeout(10000);
        config.setMaxLifetime(1800000);
        config.setLeakDetectionThreshold(5000);
        config.setRegisterMbeans(Boolean.TRUE);
        return new HikariDataSource(config);
    }

    /**
     * Closing and clearing under the class lock means the next getConnection builds a new pool
     * with whatever credentials are then set.
     */
    public static void closeDataSource() {
        synchronized (PostgresDBCreator.class) {
            if (postgresDBDataSource != null) {
                postgresDBDataSource.close();
                postgresDBDataSource = null;
            }
        }
    }


    /**
     * Left empty for PostgreSQL, as are the other create and alter hooks below; schema changes for
     * this database come through the DDL file replayed by postgresDbCreate.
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
    public boolean isConfigPresent() {
        // True only after initCredentials has loaded connector-postgres.xml.
        return postgresConnector != null ? Boolean.TRUE : Boolean.FALSE;
    }

    private static Boolean isPostGresConfigured;

    /**
     * Reads the properties file at most once and caches the answer until reset. It does not depend
     * on initCredentials having run.
     */
    public static boolean isPostGresConfigured() {
        if (isPostGresConfigured == null) {
            Properties properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            isPostGresConfigured = properties != null ? Boolean.TRUE : Boolean.FALSE;
        }
        return isPostGresConfigured;
    }

    @Override
    public void createM3MetricsTables() {
    }

    @Override
    public void createUserTable() {
    }

    @Override
    public void createYCAnalysisLimitTable() {
    }

    @Override
    public void createOrgTable() {
    }

    @Override
    public void createUserOrgTable() {
    }

    @Override
    public void createLicenseeOrgTable() {
    }

    @Override
    public void createSeatLicenseTrackerTable() {
    }

    @Override
    public void createRole() {
    }

    @Override
    public void updateUserOrg() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // The lookup is not limited to a schema, so a user_org table with a role_id column in
            // any schema counts as present.
            String query = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
            try (ResultSet rs = statement.executeQuery(query)) {
                if (rs.next()) {
                    s_logger.info("Column 'role_id' already exists.");
                } else {
                    //add column role_id in user_org table
                    String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
                    // When the column is missing it is added first and then filled from the role
                    // table, so existing rows get a value in the same run.
                    statement.executeUpdate(addRoleColumn);
                    s_logger.info("role_id column added successfully.");
                    //add values to role_id column
                    String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
                    String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
                    int adminRoleId = 0;
                    int memberRoleId = 0;

                    // Running a new query on the same Statement closes the ResultSet from the
                    // existence check, which has already been read.
                    try (ResultSet rs1 = statement.executeQuery(adminQuery)) {
                        Role role = RoleResidentDAO.map(rs1);
                        // If no ADMIN row exists, 2 is used, and if no MEMBER row exists, 3 is
                        // used, so the UPDATE below always has two numbers.
                        adminRoleId = role != null ? role.getRoleId() : 2;
                    }
                    try (ResultSet rs2 = statement.executeQuery(memberQuery)) {
                        Role role = RoleResidentDAO.map(rs2);
                        memberRoleId = role != null ? role.getRoleId() : 3;
                    }

                    // Each row gets the admin id when is_org_admin is true, otherwise the member
                    // id; for example, with ids 2 and 3 an admin row gets role_id 2.
                    String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN " + adminRoleId
                            + " ELSE " + memberRoleId + " END";
                    statement.executeUpdate(insertRoleColumn);
                    s_logger.info("Inserted value in role_id column successfully.");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to update user_org table in DB: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void insertRoles() {
        try {
            // Roles are seeded only when selectAll returns null or an empty list, so a table
            // holding even one role is left alone.
            List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
            if (roles == null || roles.size() == 0) {
                s_logger.info("Inserting roles");
                RoleDAO dao = RoleDAOFactory.getRoleDAO();
                // One Role instance is reused, with only its name changed between the MEMBER,
                // ADMIN and SUPER_ADMIN inserts.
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

    @Override
    public void createIdpGroupMapperTable() {
    }

    /**
     * This two-argument override does nothing here; index creation during the DDL replay goes
     * through the static createIndex that takes a connection and a Pattern.
     */
    @Override
    public void createIndex(String indexName, String query) {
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

    /**
     * Empty for PostgreSQL, like the updateYbDocumentTable hook below.
     */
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
