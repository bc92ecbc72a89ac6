/*
 * Stores and reads per-user monthly AC and IC limits in the yc_analysis_limit Postgres table
 * through plain JDBC. Each public method opens its own connection and prepared statement from
 * PostgresDBCreator in a try-with-resources block, so nothing is held between calls and no call
 * order is required. Input checks run inside that block after the connection is open. Any
 * exception, a failed check included, is logged in brief sanitized form and replaced by an
 * IllegalStateException with a fixed message. The single-entity insert delegates to the
 * three-argument insert, and both selects hand their result set to map for conversion.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCAnalysisLimit;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcAnalysisLimitPostgresDAO implements YCAnalysisLimitDAO {

    /**
     * Every method uses this logger to record the sanitized cause before rethrowing; the exception
     * passed on carries only a fixed message, so this log line is the only place the original
     * cause appears.
     */
    public final static Logger s_logger = LogManager.getLogger(YcAnalysisLimitPostgresDAO.class);

    /**
     * Inserts the limits held by the given entity.
     *
     * @param ycAnalysisLimit
     * @return returns analysis_limit_id
     */
    @Override
    public int insert(YCAnalysisLimit ycAnalysisLimit) {
        // Unpacks the entity into user id, AC limit and IC limit in that order, so the zero checks
        // and the returned key are those of the three-argument insert.
        return (insert(ycAnalysisLimit.getUserId(),
                ycAnalysisLimit.getAcMonthlyLimit(), ycAnalysisLimit.getIcMonthlyLimit()));
    }

    /**
     * last_updated is set by the database clock through NOW(), not by the caller; the three
     * placeholders are bound as user_id, ac_monthly_limit and ic_monthly_limit.
     */
    private static String INSERT_YC_ANALYSIS_LIMIT = "INSERT INTO yc_analysis_limit (user_id, ac_monthly_limit, ic_monthly_limit, last_updated) " +
            "VALUES (?, ?, ?, NOW())";

    /**
     * Inserts the ic and ac monthly limit for a user.
     *
     * @param userId
     * @param acMonthlyLimit
     * @param icMonthlyLimit
     * @return the id of the row
     */
    @Override
    public int insert(int userId, int acMonthlyLimit, int icMonthlyLimit) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(INSERT_YC_ANALYSIS_LIMIT, Statement.RETURN_GENERATED_KEYS);) {
            // Only zero is rejected; negative values pass through to the statement. For example,
            // insert(7, 0, 30) stops at the AC check, and the catch below logs that message and
            // replaces it with the generic insert failure.
            if(userId == 0){
                throw new IllegalStateException("User id is not valid");
            }
            if(acMonthlyLimit == 0){
                throw new IllegalStateException("AC limit is not valid");
            }
            if(icMonthlyLimit == 0){
                throw new IllegalStateException("IC limit is not valid");
            }
            stmt.setInt(1, userId);
            stmt.setInt(2, acMonthlyLimit);
            stmt.setInt(3, icMonthlyLimit);
            stmt.execute();
            // The generated keys come from the statement executed just above. The first column of
            // the first row is returned, and an empty key set becomes an exception that ends in
            // the same catch.
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    throw new IllegalStateException("Sorry, couldn't insert data in yc_analysis_limit");
                }
            }
        } catch (Exception e) {
            // Catching Exception covers SQL errors, failed argument checks and the empty-key case
            // alike, so callers see one IllegalStateException type with one message for all of
            // them.
            s_logger.error("Failed to insert data in yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to insert data in yc_analysis_limit");
        }
    }

    private static final String SELECT_BY_ANALYSIS_ID = "SELECT * from yc_analysis_limit where yc_analysis_limit_id = ?";

    /**
     * This method selects yc_analysis_limit row from db based on the analysis_limit_id provided
     *
     * @param ycAnalysisLimitId
     */
    @Override
    public YCAnalysisLimit selectByYCAnalysisLimitId(int ycAnalysisLimitId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(SELECT_BY_ANALYSIS_ID, Statement.RETURN_GENERATED_KEYS);) {
            // A zero id fails before the query runs and reaches the caller, after the catch, as
            // the generic select failure.
            if(ycAnalysisLimitId == 0)
                throw new IllegalStateException("Analysis limit id is not valid");
            stmt.setInt(1, ycAnalysisLimitId);
            try (ResultSet rs = stmt.executeQuery()) {
                // What map returns for a result set with no row or several rows is decided there;
                // this method returns its result unchanged.
                YCAnalysisLimit ycAnalysisLimit = map(rs);
                return ycAnalysisLimit;
            }
        } catch (Exception e) {
            s_logger.error("Failed to select yc_analysis_limit data by yc_analysis_limit_id " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to select yc_analysis_limit data");
        }
    }

    /**
     * user_id is matched by equality, so if several rows share a user_id, map receives all of
     * them.
     */
    private static final String SELECT_BY_USER_ID = "SELECT * from yc_analysis_limit where user_id = ?";

    /**
     * This method selects yc_analysis_limit from db based on the user_id and returns ycAnalysisLimit with all the attributes set
     *
     * @param userId
     */
    @Override
    public YCAnalysisLimit selectByUserId(int userId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(SELECT_BY_USER_ID, Statement.RETURN_GENERATED_KEYS);) {
            if(userId == 0)
                throw new IllegalStateException("User id is not valid");
            stmt.setInt(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {
                YCAnalysisLimit ycAnalysisLimit = map(rs);
                return ycAnalysisLimit;
            }
        } catch (Exception e) {
            s_logger.error("Failed to select yc_analysis_limit data by user_id " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to select yc_analysis_limit data");
        }
    }

    /**
     * Only ac_monthly_limit changes; ic_monthly_limit and last_updated keep their stored values.
     */
    private static final String UPDATE_AC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ? where user_id = ?";

    /**
     * This method updates the ac_monthly_limit only
     *
     * @param acLimit
     * @param userId
     */
    @Override
    public void updateACLimit(int acLimit, int userId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(UPDATE_AC_LIMIT_BY_USER_ID);) {
            // Unlike insert, the limit itself is not checked here, so zero or negative limits are
            // written as given; only the user id is validated.
            if(userId == 0)
                throw new IllegalStateException("User id is not valid");
            stmt.setInt(1, acLimit);
            stmt.setInt(2, userId);
            // The affected-row count is not read, so updating a user who has no row finishes
            // without error.
            stmt.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }
    }

    private static final String UPDATE_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ic_monthly_limit = ? where user_id = ?";

    /**
     * This method updates the ic_monthly_limit only
     *
     * @param icLimit
     * @param userId
     */
    @Override
    public void updateICLimit(int icLimit, int userId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(UPDATE_IC_LIMIT_BY_USER_ID);) {
            // Same rules as updateACLimit: a zero user id is rejected, the limit is written as
            // given, and a missing user row is not reported.
            if(userId == 0)
                throw new IllegalStateException("User id is not valid");
            stmt.setInt(1, icLimit);
            stmt.setInt(2, userId);
            stmt.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }
    }

    private static final String UPDATE_AC_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ?, ic_monthly_limit = ? where user_id = ?";

    /**
     * Use this method when ic and ac is to updated for a userId
     *
     * @param acLimit
     * @param icLimit
     * @param userId
     */
    @Override
    public void updateACICLimit(int acLimit, int icLimit, int userId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(UPDATE_AC_IC_LIMIT_BY_USER_ID);) {
            // Both limits are set in one statement, so they change together for every row matching
            // the user id. Bind order is AC, then IC, then user id, matching the placeholders in
            // UPDATE_AC_IC_LIMIT_BY_USER_ID.
            if(userId == 0)
                throw new IllegalStateException("User id is not valid");
            stmt.setInt(1, acLimit);
            stmt.setInt(2, icLimit);
            stmt.setInt(3, userId);
            stmt.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }

    }

    private static final String DELETE_BY_ID = "DELETE FROM yc_analysis_limit where yc_analysis_limit_id = ?";

    /**
     * This method delete row on the basis of yc_analysis_limit_id
     *
     * @param ycAnalysisLimitId
     */
    @Override
    public void deleteById(int ycAnalysisLimitId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(DELETE_BY_ID);) {
            // Only zero is refused; deleting an id that does not exist runs without error because
            // the result of execute is not checked.
            if(ycAnalysisLimitId == 0)
                throw new IllegalStateException("YC analysis limit id is not valid");
            stmt.setInt(1, ycAnalysisLimitId);
            stmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    private static final String DELETE_BY_USER_ID = "DELETE FROM yc_analysis_limit where user_id = ?";

    /**
     * This method delete row on the basis of user_id
     *
     * @param userId
     */
    @Override
    public void deleteByUserId(int userId) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(DELETE_BY_USER_ID);) {
            // Removes every row with this user_id, not just one.
            if(userId == 0)
                throw new IllegalStateException("User id is not valid");
            stmt.setInt(1, userId);
            stmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    private static final String DELETE_ALL = "DELETE FROM yc_analysis_limit";

    /**
     * Deletes all rows of yc_analysis_limit
     */
    @Override
    public void deleteAll() {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(DELETE_ALL);) {
            // No filter and no argument check: every row is removed while the table itself
            // remains.
            stmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    /**
     * Removes the table definition itself, not just its rows as DELETE_ALL does.
     */
    private static String DROP_ALL_SQL = "DROP TABLE yc_analysis_limit";

    public void dropTable(){
        // Called before any connection is opened and outside the try, so anything it throws
        // reaches the caller directly instead of being swallowed by the catch below.
        DBDeleteUtil.canDelete();
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = cxn.prepareStatement(DROP_ALL_SQL);) {
            stmt.execute();
        } catch (Exception e) {
            // Any failure here, including a table that is already gone, ends silently with no log
            // line, unlike the other methods, which log and rethrow.
            return;
        }
    }
}
