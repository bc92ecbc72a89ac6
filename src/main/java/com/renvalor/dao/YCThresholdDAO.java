/*
 * Reads and writes rows of the ycc_threshold table, keyed by org_id and an optional app_name,
 * where each row holds threshold values as strings plus a generic-error flag. Each public method
 * opens its own connection from JDBCConnector, binds parameters into a fixed SQL string and closes
 * connection and statement through try-with-resources. No state is shared between calls beyond the
 * static SQL strings and the logger. Lookups turn result rows into YCThreshold objects through map
 * or mapAll. Most failures are logged and rethrown as IllegalStateException with a generic
 * message, while selectGenericErrorByOrgId falls back to false instead.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCThresholdDAO {
    public static final Logger s_logger = LogManager.getLogger(YCThresholdDAO.class);
    /**
     * Column names of ycc_threshold, spelled exactly as in the SQL strings and the mapping code of
     * this class; the mapping code repeats them as literals, so a column rename has to be changed
     * in both places.
     */
    public static final String ORG_ID = "org_id";
    public static final String APP_NAME = "app_name";
    public static final String GC_PAUSE_TIME = "gc_pause_time";
	public static final String GC_THROUGHPUT = "gc_throughput";
	public static final String CPU_PERCENTAGE = "cpu_percentage";
	public static final String DISK_PERCENTAGE = "disk_percentage";
	public static final String MEMORY_PERCENTAGE = "memory_percentage";
	public static final String THREAD_CPU_PERCENTAGE = "thread_cpu_percenatge";
	public static final String SOCKET_THREADS_SIZE = "socket_read_threads_size";
	public static final String GENERIC_ERROR = "genric_error";
    /**
     * Ten placeholders bound by insert in this order; last_updated is not bound but filled by the
     * database's now() at insert time.
     */
    private static String INSERT_THRESHOLD_DATA_SQL = "INSERT INTO ycc_threshold (org_id, app_name, gc_pause_time, gc_throughput, cpu_percentage, memory_percentage, disk_percentage, thread_cpu_percenatge, socket_read_threads_size,  genric_error, last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";

    public int insert(int OrgId, String appName, String gcPauseTime, String gcThroughput, String cpuPercentage, String memoryPercentage,
                       String diskPercentage, String threadCPU, String socketThreadsSize, boolean genricError) {
        // Zero is accepted; only negative ids are rejected, before any connection is opened.
        if (OrgId < 0) {
            throw new IllegalStateException("Org Id can not be less than 0");
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_THRESHOLD_DATA_SQL)) {
            statement.setInt(1, OrgId);
            statement.setString(2, appName);
            statement.setString(3, gcPauseTime);
            statement.setString(4, gcThroughput);
            statement.setString(5, cpuPercentage);
            statement.setString(6, memoryPercentage);
            statement.setString(7, diskPercentage);
            statement.setString(8, threadCPU);
            statement.setString(9, socketThreadsSize);
            statement.setBoolean(10, genricError);
            // Returns the affected row count from executeUpdate, which is 1 for a successful
            // single-row insert.
            return statement.executeUpdate();
        } catch (Exception e) {
            // Only the org id and two of the values are logged with the cause; the caller receives
            // just the generic message below, without the original exception attached.
            s_logger.error("Failed to insert threshold data. : " + OrgId + ", " + gcPauseTime +", " +gcThroughput + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the threshold data");
        }
    }


    /**
     * Matches one application's row; because SQL = never matches NULL, rows whose app_name is NULL
     * are not found here.
     */
    private static String SELECT_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name = ?";

    public YCThreshold selectByOrgId(int orgId, String appName) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_THRESHOLD_SQL)) {
            statement.setInt(1, orgId);
            statement.setString(2, appName);
            ResultSet resultSet = statement.executeQuery();
            // map returns null when no row matched, so callers must handle a null result rather
            // than an exception.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
        }
    }
    /**
     * Same as SELECT_THRESHOLD_SQL except app_name is compared with IS instead of =, the form used
     * to reach rows whose app_name is NULL.
     */
    private static String SELECT_THRESHOLD_SQL_Global = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name IS ?";

    public YCThreshold selectByOrgIdForGlobal(int orgId, String appName) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_THRESHOLD_SQL_Global)) {
            statement.setInt(1, orgId);
            statement.setString(2, appName);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
        }
    }
    /**
     * Reads only the flag of the org-wide row, the one with app_name NULL.
     */
    private static String SELECT_GENERIC_ERROR_SQL = "SELECT genric_error from ycc_threshold WHERE org_id = ? AND app_name IS NULL";

    public Boolean selectGenericErrorByOrgId(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_GENERIC_ERROR_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            // Yields false when no row exists; getBoolean also returns false for an SQL NULL, so a
            // missing row, a NULL flag and a stored false all look the same.
            return resultSet.next() && resultSet.getBoolean("genric_error");
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            // Unlike the other lookups, errors here are swallowed after logging and reported as
            // false.
            return Boolean.FALSE;
        }
    }

    private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ?";

    /**
     * Static, unlike most methods here, so getAppNamesYCThreshold can call it without an instance.
     */
    public static List<YCThreshold> select(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_THRESHOLD_SQL)) {
            statement.setInt(1, orgId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
        }
    }

    /**
     * Builds one YCThreshold per row in result-set order; an empty result gives an empty list,
     * never null.
     */
    public static List<YCThreshold> mapAll(ResultSet resultSet) throws SQLException {
        List<YCThreshold> thresholdList = new ArrayList<>();
        while (resultSet.next()) {
        	YCThreshold threshold = new YCThreshold();
            threshold.setOrgId  (resultSet.getInt     ("org_id"));
            threshold.setAppName                (resultSet.getString  ("app_name"));
            threshold.setGcPauseTimeLimit   (resultSet.getString      ("gc_pause_time"));
            threshold.setGcThroughputLimit  (resultSet.getString      ("gc_throughput"));
            threshold.setCpuPercentageLimit     (resultSet.getString      ("cpu_percentage"));
            threshold.setMemoryPercentageLimit (resultSet.getString    ("memory_percentage"));
            threshold.setDiskPercentageLimit (resultSet.getString    ("disk_percentage"));
            threshold.setThreadCpuPercentage (resultSet.getString    ("thread_cpu_percenatge"));
            threshold.setSocketThreadsSize (resultSet.getString    ("socket_read_threads_size"));
            threshold.setGenericError(( resultSet.getBoolean ( "genric_error" )));
            thresholdList.add(threshold);
        }
        return thresholdList;
    }
    /**
     * Reads every row but reuses one object, so when several rows match, the returned fields are
     * those of the last row.
     */
    public static YCThreshold map(ResultSet resultSet) throws SQLException {
        YCThreshold threshold = new YCThreshold();
        // Boolean.FALSE is unboxed into the primitive; the flag only turns true once next() has
        // produced a row.
        boolean isDataPresent = Boolean.FALSE;
        while (resultSet.next()) {
            isDataPresent = Boolean.TRUE;
            threshold.setOrgId  (resultSet.getInt     ("org_id"));
            threshold.setAppName                (resultSet.getString  ("app_name"));
            threshold.setGcPauseTimeLimit   (resultSet.getString      ("gc_pause_time"));
            threshold.setGcThroughputLimit  (resultSet.getString      ("gc_throughput"));
            threshold.setCpuPercentageLimit     (resultSet.getString      ("cpu_percentage"));
            threshold.setMemoryPercentageLimit (resultSet.getString    ("memory_percentage"));
            threshold.setDiskPercentageLimit (resultSet.getString    ("disk_percentage"));
            threshold.setThreadCpuPercentage (resultSet.getString    ("thread_cpu_percenatge"));
            threshold.setSocketThreadsSize (resultSet.getString    ("socket_read_threads_size"));
            threshold.setGenericError(( resultSet.getBoolean ( "genric_error" )));
        }
        if(isDataPresent) {
            return threshold;
        }
        return null;
    }

    /**
     * Overwrites all seven threshold columns of one org/app row; the generic-error flag and
     * last_updated are left untouched.
     */
    private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?, disk_percentage = ? , thread_cpu_percenatge = ? , socket_read_threads_size = ? WHERE org_id = ? and app_name = ?";
	/**
	 * Each of these statements clears one threshold column for one org/app pair while keeping the
	 * row itself; getSoftDeleteQuery picks among them.
	 */
	public static final String UPDATE_GC_PAUSE       = "UPDATE `ycc_threshold` SET `gc_pause_time` = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_GC_THROUGHPUT  = "UPDATE `ycc_threshold` SET `gc_throughput` = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_DISK           = "UPDATE `ycc_threshold` SET `disk_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_CPU            = "UPDATE `ycc_threshold` SET `cpu_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_MEMORY         = "UPDATE `ycc_threshold` SET `memory_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_THREAD_CPU = "UPDATE `ycc_threshold` SET thread_cpu_percenatge = null WHERE (`org_id` = ? and `app_name` = ?)";
    public static final String UPDATE_SOCKET_THREADS_CPU = "UPDATE `ycc_threshold` SET socket_read_threads_size = null WHERE (`org_id` = ? and `app_name` = ?)";


    /**
     * Parameter order here is disk, memory, cpu, whereas updateByOrgIdGlobal takes cpu, memory,
     * disk; binding is by position in the SQL, so callers must follow each signature exactly.
     */
    public int updateByOrgId(String pauseTime, String throughput, String disk, String memory, String cpu, String threadCPU, String socketThreadsSize, int orgId, String appname ) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(UPDATE_THRESHOLD_DATA_SQL)) {
            statement.setString(1, pauseTime);
            statement.setString(2, throughput);
            // Placeholder 3 is cpu_percentage in the SQL, so cpu is bound here even though it
            // comes fifth in the parameter list.
            statement.setString(3, cpu);
            statement.setString(4, memory);
            statement.setString(5, disk);
            statement.setString(6, threadCPU);
            statement.setString(7, socketThreadsSize);
            statement.setInt(8, orgId);
            statement.setString(9, appname);
            // Returns the number of rows changed, 0 when no row has that org id and app name.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }
    
    public int updateAppSettingsRows(int orgId, String appname, String thresholdSettingType) {
    	
    	// Resolved outside the try block, so an unknown setting name makes Threshold.valueOf throw
    	// IllegalArgumentException straight to the caller instead of the IllegalStateException
    	// below.
    	final String softDeleteQuery = getSoftDeleteQuery(thresholdSettingType);

        try (Connection ctx = JDBCConnector.getConnection(); PreparedStatement statement = ctx.prepareStatement(softDeleteQuery)) {
            statement.setInt(1, orgId);
            statement.setString(2, appname);

            // Returns how many rows had the chosen column set to null, 0 when the org/app pair has
            // no row.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }
    
    /**
     * Maps a Threshold constant name, for example "GC_MAX_PAUSE_TIME", to the statement that nulls
     * gc_pause_time; the name must match a constant exactly, case included.
     */
    public String getSoftDeleteQuery(String thresholdSettingType) {
    	switch (Threshold.valueOf(thresholdSettingType)) {
		case APP_CPU_PERCENTAGE:
			return UPDATE_CPU;
		case APP_MEMORY_PERCENTAGE:
			return UPDATE_MEMORY;
		case GC_MAX_PAUSE_TIME:
			return UPDATE_GC_PAUSE;
		case GC_THROUGHPUT_PERCENTAGE:
			return UPDATE_GC_THROUGHPUT;
		case THREAD_CONSISTENT_CPU_PERCENTAGE:
			return UPDATE_THREAD_CPU;
		case SOCKET_THREADS_SIZE:
			return UPDATE_SOCKET_THREADS_CPU;
		// Any constant without a case above yields null rather than a statement.
		default:
			return null;
		}
    }
    /**
     * Global counterpart of UPDATE_THRESHOLD_DATA_SQL, comparing app_name with IS so the row with
     * a NULL app_name can be updated.
     */
    private static String UPDATE_THRESHOLD_DATA_SQL_GLOBAL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?,"
            + " disk_percentage = ?, thread_cpu_percenatge = ?, socket_read_threads_size = ? WHERE (org_id = ? and app_name IS ?)";

    /**
     * Here the parameters already follow the SQL column order, cpu then memory then disk.
     */
    public int updateByOrgIdGlobal(String pauseTime, String throughput, String cpu, String memory, String disk, String threadCPU, String socketThreadsSize, int orgId, String appname ) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(UPDATE_THRESHOLD_DATA_SQL_GLOBAL)) {
            statement.setString(1, pauseTime);
            statement.setString(2, throughput);
            statement.setString(3, cpu);
            statement.setString(4, memory);
            statement.setString(5, disk);
            statement.setString(6, threadCPU);
            statement.setString(7, socketThreadsSize);
            statement.setInt(8, orgId);
            statement.setString(9, appname);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update threshold data");
            throw new IllegalStateException("Sorry, couldn't update the threshold data");
        }
    }


    /**
     * Has no WHERE clause and removes rows of every organisation.
     */
    private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM ycc_threshold";

    public void delete() {
        // Runs before any connection is opened, so whatever it does happens before the table is
        // touched.
        DBDeleteUtil.canDelete();
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data");
        }
    }

    /**
     * Removes every row of the organisation, the org-wide one and all per-application ones.
     */
    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM ycc_threshold WHERE org_id = ?";

    public void deleteByOrgId(int orgId) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL)) {
            statement.setInt(1, orgId);
            // Uses execute and returns nothing, so callers cannot tell whether any row was
            // removed; the overload below returns the count.
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data by org id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
        }
    }

    /**
     * Matches app_name with =, so the org-wide row with a NULL app_name is not removed by this
     * statement.
     */
    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME = "DELETE FROM ycc_threshold WHERE (org_id = ? and app_name = ?)";

    public int deleteByOrgId(int orgId, String appname) {
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL_APPNAME)) {
            statement.setInt(1, orgId);
            statement.setString(2, appname);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to delete threshold data by org id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
        }
    }

	/**
	 * Collects the app names of an organisation's rows in table order, keeping duplicates and
	 * skipping any name that StringUtil.isValid rejects.
	 */
	public static List<String> getAppNamesYCThreshold(int orgid) {

		List<String> appNames = new ArrayList<>();

		try {
			// A failure in select is already wrapped as IllegalStateException and is caught and
			// rethrown again by the handler below.
			List<YCThreshold> selectAll = select(orgid);

			for (YCThreshold ycThreshold : selectAll) {
				if (StringUtil.isValid(ycThreshold.getAppName())) {
					appNames.add(ycThreshold.getAppName());
				}
			}
			return appNames;
		} catch (Exception e) {
			s_logger.error("Failed to delete threshold data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
	}
}
