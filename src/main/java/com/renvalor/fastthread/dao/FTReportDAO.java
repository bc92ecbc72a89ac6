/*
 * Stores and reads rows of the ft_report table through JDBC, taking one connection per call from
 * JDBCConnector and closing it with its statement through try-with-resources. Inserts check their
 * inputs, then bind fourteen columns in order. Reads run a parameterized query and turn rows into
 * FTReport objects, with mapAll for lists and map for a single row. Counts and aggregates read one
 * named column from the first row and fall back to 0. Removal is either a hard DELETE or a soft
 * delete that sets report_active to FALSE, which the active-only queries then skip; failures
 * inside each connection block are logged and rethrown as IllegalStateException.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state besides the static SQL strings and logger, so methods can be called in
 * any order on any instance, and each call opens and closes its own connection.
 */
public class FTReportDAO {
    public static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

    /**
     * Column order here fixes the parameter indices used in insert: user_id is 1 and is_fm is 14,
     * so adding a column means renumbering every later setX call.
     */
    private static String INSERT_USER_REPORT_DATA_SQL = "INSERT INTO ft_report"
            + " (user_id, o_file_name, file_path, report_type, status, problems, total_thread_count, total_thread_groups, total_thread_dumps, origin, uploaded_date, report_active, side_effects, is_fm)"
            + " VALUES"
            + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Convenience overload that stamps uploaded_date with the time of this call and then delegates
     * to the full insert.
     */
    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int problems, int threadCount,
                       int threadGroups, int threadDumps, String origin, Boolean report_active, String sideEffects, Boolean isFm) {

        insert(userId, oFileName, filePath, reportType, status, problems, threadCount, threadGroups, threadDumps, origin, new Date(), report_active, sideEffects, isFm);
    }

    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int problems, int threadCount,
                       int threadGroups, int threadDumps, String origin, Date uploadedDate, Boolean report_active, String sideEffects, Boolean isFm)
    {
        // These checks run before any connection is opened, so bad input fails fast without
        // touching the database; a userId of 0 is rejected too, not only negatives.
        if (userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        if (!StringUtil.isValid(oFileName)) {
            throw new IllegalStateException("Ofile Name isn't valid!");
        }
        if (!StringUtil.isValid(filePath)) {
            throw new IllegalStateException("File Path isn't valid!");
        }
        if(reportType == null) {
            throw new IllegalStateException("Report Type isn't valid!");
        }

        // Closing the statement also closes any ResultSet it produced, under JDBC rules, and the
        // connection is closed last even when binding or execution throws.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_REPORT_DATA_SQL);

        ) {
            statement.setInt(1, userId);
            statement.setString(2, oFileName);
            statement.setString(3, filePath);
            // The enum is stored by its toString text, and mapAll reads it back with
            // ReportType.valueOf, so a row only round-trips if toString returns the constant's
            // name.
            statement.setString(4, reportType.toString());
            statement.setString(5, status);
            statement.setInt(6, problems);
            statement.setInt(7, threadCount);
            statement.setInt(8, threadGroups);
            statement.setInt(9, threadDumps);

            // A null origin is stored as SQL NULL.
            if(origin == null) {
                statement.setString(10, null);
            } else {
                statement.setString(10, origin);
            }
            // A null date becomes a NULL TIMESTAMP; otherwise the Date's millisecond value is
            // carried over unchanged into a java.sql.Timestamp.
            if(uploadedDate == null) {
                statement.setNull(11, Types.TIMESTAMP);
            } else {
                statement.setTimestamp(11, new java.sql.Timestamp(uploadedDate.getTime()));
            }
            // report_active is a Boolean that is unboxed here, so null throws
            // NullPointerException, which the catch below turns into IllegalStateException; isFm
            // at parameter 14 behaves the same way.
            statement.setBoolean(12, report_active);

            if(sideEffects == null) {
                statement.setString(13, null);
            } else {
                statement.setString(13, sideEffects);
            }
            statement.setBoolean(14, isFm);
            statement.execute();
        } catch (Exception e) {
            // Only the log receives the cause details; the thrown exception carries a fixed
            // message and no chained cause, so callers cannot inspect the SQL error.
            s_logger.error("Failed to insert ft_report: " + userId + ", " + oFileName+ ",  " + filePath + ", " + reportType + ", " + status + ", " + problems + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user's fastThread report data");
        }
    }

    private static String SELECT_ALL_USER_REPORT_DATA_SQL = "SELECT * FROM ft_report ORDER BY uploaded_date desc";

    /**
     * Returns every row for all users, newest upload first, with no limit. Although it declares
     * Exception, every failure is wrapped as IllegalStateException.
     */
    public List<FTReport> selectAll () throws Exception {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_SQL);
        ) {
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }



    private static String SELECT_ALL_USER_REPORTS_SQL = "SELECT * FROM ft_report WHERE user_id = ? ORDER BY uploaded_date desc";
    /**
     * Returns the user's rows newest upload first, including soft-deleted ones; an unknown user
     * yields an empty list rather than an error.
     */
    public List<FTReport> selectAllReportsByUserId (int userId) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL);
        ) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    /**
     * Unlike the other list queries, this one sorts by uploaded_date ascending, so the oldest
     * report comes first.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL = "SELECT * FROM ft_report WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date";
    public List<FTReport> selectAllReportsByType (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL);
        ) {
            statement.setInt(1, userId);
            // A null type binds SQL NULL, and report_type = NULL matches no row, so a null type
            // gives an empty list here and 0 in the count and aggregate methods below.
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT * FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";
    /**
     * Same filter as selectAllReportsByType plus report_active = TRUE, so reports hidden by
     * delete(userId, id) or deleteReports are left out, and the order is newest first.
     */
    public List<FTReport> selectAllReportsByTypeActive (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    private static String COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT COUNT(*) AS total FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc LIMIT 300";
    /**
     * COUNT(*) yields a single row, so the value read is the number of matching active reports;
     * the row check keeps total at 0 if no row comes back.
     */
    public int getAllReportsByTypeActiveCount (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();
            int total = 0;
            if(resultSet.next()){
                total = resultSet.getInt("total");
            }
            return total;
        } catch (Exception e) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data count");
        }
    }

    /**
     * MAX over no matching rows is SQL NULL, and ResultSet.getInt returns 0 for NULL, so a user
     * with no reports of this type gets 0.
     */
    private static String SELECT_MAX_THREAD_COUNT_DATA_BY_TYPE = "SELECT MAX(total_thread_count) AS max_thread_count FROM ft_report WHERE user_id = ? AND report_type = ?";
    public int selectMaxThreadCountByReportType (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_MAX_THREAD_COUNT_DATA_BY_TYPE);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();

            int count = 0;
            if(resultSet.next()){
                count = resultSet.getInt("max_thread_count");
            }
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to select max thread count records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    private static String SELECT_MAX_THREAD_GROUP_DATA_BY_TYPE = "SELECT MAX(total_thread_groups) AS max_thread_groups FROM ft_report WHERE user_id = ? AND report_type = ?";
    /**
     * Reads MAX(total_thread_groups) the same way as the thread-count maximum; no matching rows
     * again gives 0 through getInt on NULL.
     */
    public int selectMaxThreadGroupByReportType (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_MAX_THREAD_GROUP_DATA_BY_TYPE);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();

            int count = 0;
            if(resultSet.next()){
                count = resultSet.getInt("max_thread_groups");
            }
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to select max thread group records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    /**
     * SUM over no rows is NULL, so this also returns 0. Soft-deleted reports are still included
     * because report_active is not filtered.
     */
    private static String SELECT_SUM_OF_PROBLEMS = "SELECT SUM(problems) AS problems FROM ft_report WHERE user_id = ? AND report_type = ?";
    public int selectProblemsSumByReportType (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(SELECT_SUM_OF_PROBLEMS);
        ) {
            statement.setInt(1, userId);
            statement.setString(2, reportType != null ? reportType.toString() : null);
            ResultSet resultSet = statement.executeQuery();

            int count = 0;
            if(resultSet.next()){
                count = resultSet.getInt("problems");
            }
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to get sum of problems count records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user fastThread report data");
        }
    }

    /**
     * Counts by last_updated, not uploaded_date, in the database's current calendar month and
     * year. status != 'FAILED' also drops rows whose status is NULL, since a comparison with NULL
     * is not true.
     */
    private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL = "SELECT COUNT(*) AS usage_count FROM ft_report WHERE report_type= ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE())AND user_id = ? AND status != 'FAILED'";
    /**
     * Runs the same SQL text as getCurrentMonthReportCountByUserId; only the Java parameter order
     * differs, with the type first here.
     */
    public int getCurrentMonthReportCountByUserIdAndType (ReportType reportType, int userId) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL);
        ) {
            statement.setString(1, reportType != null ? reportType.toString() : null);
            statement.setInt(2, userId);
            ResultSet resultSet = statement.executeQuery();
            int usage_count = 0;
            if(resultSet.next()){
                usage_count = resultSet.getInt("usage_count");
            }

            return usage_count;
        } catch (Exception e) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
    }

    private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL = "SELECT COUNT(*) AS usage_count FROM ft_report WHERE report_type = ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE())AND user_id = ? AND status != 'FAILED'";
    /**
     * Takes userId first, but still binds the type to parameter 1 and the user to parameter 2 to
     * match the SQL placeholders.
     */
    public int getCurrentMonthReportCountByUserId (int userId, ReportType reportType) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL);
        ) {
            statement.setString(1, reportType != null ? reportType.toString() : null);
            statement.setInt(2, userId);
            ResultSet resultSet = statement.executeQuery();
            int usage_count = 0;
            if(resultSet.next()){
                usage_count = resultSet.getInt("usage_count");
            }

            return usage_count;
        } catch (Exception e) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
    }

    /**
     * If the user has no bill row with the given status and product, both subqueries give NULL,
     * every uploaded_date comparison is unknown, and the count is 0. Example: with a latest
     * billing date of day D at midnight, uploads from D through the whole of the same day one
     * month later are counted.
     */
    private static String COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL =
                    "SELECT COUNT(*) AS usage_count " +
                    "FROM ft_report " +
                    "WHERE " +
                    "report_type = ? " +
                    "AND user_id = ? " +
                    // Counts the user's reports for the current billing cycle.
                    // bill table has the successful billing date in billing_date column, consider this date as start date.
                    // The cycle ends before the start date + 1 month + 1 day.
                    "AND uploaded_date >= ( " +
                                            "SELECT MAX(billing_date) " +
                                            "FROM bill " +
                                            "WHERE user_id = ? " +
                                            "AND STATUS = ? " +
                                            "AND product = ? " +
                                            ") " +
                    "AND uploaded_date < DATE_ADD( " +
                                                "( " +
                                                "SELECT DATE_ADD(MAX(billing_date), INTERVAL 1 MONTH) " +
                                                "FROM bill " +
                                                "WHERE user_id = ? " +
                                                "AND STATUS = ? " +
                                                "AND product = ? " +
                                                "), " +
                                                "INTERVAL 1 DAY )";

    /**
     * Binds eight parameters because each subquery repeats the user, status and product filters:
     * userId goes to positions 2, 3 and 6, status to 4 and 7, product to 5 and 8.
     */
    public int getReportCountByBillingDate (int userId, ReportType reportType, String status, String product) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL);
        ) {
            statement.setString(1, reportType != null ? reportType.toString() : null);
            statement.setInt(2, userId);
            statement.setInt(3, userId);
            statement.setString(4, status);
            statement.setString(5, product);
            statement.setInt(6, userId);
            statement.setString(7, status);
            statement.setString(8, product);
            ResultSet resultSet = statement.executeQuery();
            int usage_count = 0;
            if(resultSet.next()){
                usage_count = resultSet.getInt("usage_count");
            }

            return usage_count;
        } catch (Exception e) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
    }

    private static String UPDATE_TAG_NAME_SQL_BY_ID = "UPDATE ft_report set tags = ?  WHERE id = ?";
    /**
     * Overwrites the whole tags column, where null clears it, and returns the affected row count,
     * which is 0 when no row has that id.
     */
    public int updateReportTagsById(String tags, int id) {
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(UPDATE_TAG_NAME_SQL_BY_ID);
        ) {
            // This check runs after the connection is opened and inside the try, so the catch
            // rewraps it, and callers see the generic update message instead of "Id isn't valid!".
            if (id <= 0){
                throw new IllegalStateException("Id isn't valid!");
            }
            statement.setString(1, tags);
            statement.setInt(2, id);

            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String SELECT_TAGS_BY_REPORT_ID_SQL = "SELECT * FROM ft_report WHERE id = ?";
    /**
     * Loads the whole row through map, not only the tags, and returns null when the id does not
     * exist.
     */
    public FTReport selectTagById(int id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_TAGS_BY_REPORT_ID_SQL);
        ) {
            statement.setInt(1, id);

            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }

    private static String SELECT_REPORT_BY_REPORT_ID_SQL = "SELECT * FROM ft_report WHERE file_path = ?";
    /**
     * Matches on file_path and returns null when nothing matches; if several rows share the path,
     * map keeps the last one read, and with no ORDER BY that order is up to the database.
     */
    public FTReport selectReportById(String filePath) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_REPORT_BY_REPORT_ID_SQL);
        ) {
            statement.setString(1, filePath);

            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
    }

    /**
     * Builds one FTReport per remaining row, so the cursor must not have been advanced by the
     * caller. An empty result gives an empty list, never null.
     */
    public static List<FTReport> mapAll(ResultSet resultSet) throws Exception {
        List<FTReport> ftUserReportList = new ArrayList<>();
        while (resultSet.next()) {
            FTReport ftReportData = new FTReport();
            ftReportData.setId(resultSet.getInt("id"));
            ftReportData.setUserId(resultSet.getInt("user_id"));
            ftReportData.setoFileName(resultSet.getString("o_file_name"));
            ftReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            // valueOf throws IllegalArgumentException for text that is not a constant name and
            // NullPointerException for a NULL column, which aborts the whole list.
            ftReportData.setReportType(ReportType.valueOf(typeOfReport));
            ftReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            // getInt returns 0 for NULL integer columns, so a missing count reads as 0, not as
            // absent.
            ftReportData.setProblems(resultSet.getInt("problems"));
            ftReportData.setThreadDumps(resultSet.getInt("total_thread_dumps"));
            ftReportData.setThreadCount(resultSet.getInt("total_thread_count"));
            ftReportData.setThreadGroups(resultSet.getInt("total_thread_groups"));
            ftReportData.setOrigin(resultSet.getString("origin"));
            // getTimestamp returns null for NULL columns, so either date may be null on the
            // returned object.
            ftReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            ftReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            // A NULL report_active reads as false through getBoolean.
            ftReportData.setReportActive(resultSet.getBoolean("report_active"));
            ftReportData.setTags(resultSet.getString("tags"));

            ftUserReportList.add(ftReportData);
        }
        return ftUserReportList;
    }
    /**
     * Walks every row and keeps only the last, so it suits queries expected to return at most one
     * row; the mapping mirrors mapAll field for field, so a column added to one should be added to
     * both.
     */
    public static FTReport map(ResultSet resultSet) throws SQLException {
        // Stays null when the result is empty, which is how the single-row lookups signal "not
        // found".
        FTReport ftReportData = null;
        while (resultSet.next()) {
            ftReportData = new FTReport();
            ftReportData.setId(resultSet.getInt("id"));
            ftReportData.setUserId(resultSet.getInt("user_id"));
            ftReportData.setoFileName(resultSet.getString("o_file_name"));
            ftReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            ftReportData.setReportType(ReportType.valueOf(typeOfReport));
            ftReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            ftReportData.setProblems(resultSet.getInt("problems"));
            ftReportData.setThreadDumps(resultSet.getInt("total_thread_dumps"));
            ftReportData.setThreadCount(resultSet.getInt("total_thread_count"));
            ftReportData.setThreadGroups(resultSet.getInt("total_thread_groups"));
            ftReportData.setOrigin(resultSet.getString("origin"));
            ftReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            ftReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            ftReportData.setReportActive(resultSet.getBoolean("report_active"));
            ftReportData.setTags(resultSet.getString("tags"));
        }
        return ftReportData;
    }

    private static String DELETE_ALL_USER_REPORT_DATA_SQL = "DELETE FROM ft_report";
    /**
     * Removes every row of the table for all users, not a soft delete.
     */
    public void delete() {
        // Runs before any connection is opened; its return value, if any, is ignored, so only an
        // exception from it stops the delete.
        DBDeleteUtil.canDelete();

        try ( Connection cxn = JDBCConnector.getConnection();
              PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_REPORT_DATA_SQL);
        ) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user fastThread report data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";
    /**
     * Hard-deletes all of the user's rows without checking the id, so a value of 0 or below simply
     * deletes whatever rows carry that user_id.
     */
    public void deleteByUserId(int userId) {
        try ( Connection cxn = JDBCConnector.getConnection();
              PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL);
        ) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete fastThread report data.");
        }
    }

    private static String SOFTDELETE_FT_REPORT_BY_USERID_AND_ID = "UPDATE ft_report SET report_active = FALSE WHERE id = ? AND user_id = ?";
    /**
     * Soft delete: the row stays but report_active becomes FALSE. Because user_id is part of the
     * filter, another user's report with the same id is left unchanged, and no error is raised
     * when nothing matches.
     */
    public void delete(int userId, int id) {
        try ( Connection cxn = JDBCConnector.getConnection();
              PreparedStatement statement = cxn.prepareStatement(SOFTDELETE_FT_REPORT_BY_USERID_AND_ID);
        ) {
            // The SQL places id before user_id, so the binding order is the reverse of the
            // method's parameters.
            statement.setInt(1, id);
            statement.setInt(2, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete report");
        }
    }

    private static String SOFT_DELETE_FT_REPORT = "UPDATE ft_report SET report_active = FALSE WHERE user_id = ? AND id IN (%s)";
    /**
     * Soft-deletes several of one user's reports in a single UPDATE by building an IN list sized
     * to ids.
     */
    public void deleteReports(int userId, List<Integer> ids) {
        // Both checks run before the connection is opened; a null list throws NullPointerException
        // at ids.size(), which is neither logged nor wrapped.
        if(userId < 1) {
            throw new IllegalStateException("User Id is not valid");
        }
        if(ids.size() == 0) {
            throw new IllegalStateException("Report Id list is empty while deleting report(s)");
        }

        // Only "?" markers are formatted into the SQL; the ids themselves are bound as parameters.
        // Example: ids [7, 9] give "id IN (?,?)".
        String query = String.format(SOFT_DELETE_FT_REPORT, getPrepareStatementPlaceholder(ids.size()));

        try ( Connection cxn = JDBCConnector.getConnection();
              PreparedStatement statement = cxn.prepareStatement(query);
        ) {
            // userId must stay at parameter 1 because setValues starts the ids at 2. For [7, 9],
            // parameter 2 is 7 and parameter 3 is 9, and duplicate ids just repeat a marker.
            statement.setInt(1, userId);
            setValues(statement, ids);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete fasthread report(s)");
        }
    }

    /**
     * Returns length question marks joined by commas: 3 gives "?,?,?", 0 gives an empty string,
     * and a negative length makes Collections.nCopies throw IllegalArgumentException.
     */
    public static String getPrepareStatementPlaceholder(final int length) {
        return String.join(",", Collections.nCopies(length, "?"));
    }

    // Binds the ids starting at parameter 2; parameter 1 is the user id
    public static PreparedStatement setValues(PreparedStatement statement, List<Integer> ids) throws SQLException {
        // The offset of 2 maps list index 0 to parameter 2, so a list of n ids fills parameters 2
        // through n + 1, which matches the n markers from getPrepareStatementPlaceholder.
        for (int i = 0; i < ids.size(); i++) {
            statement.setInt(i+2, ids.get(i));
        }
        return statement;
    }

}
