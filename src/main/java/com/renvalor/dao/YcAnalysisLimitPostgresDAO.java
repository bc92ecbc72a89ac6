/*
 * Keeps each user's monthly AC and IC limits in the yc_analysis_limit table of a Postgres
 * database, with the same operations and statements as the SQL Server DAO. Every call takes a
 * fresh connection from the PostgresDBCreator singleton and closes it and its statement through
 * try-with-resources. Zero ids or limits are refused inside the try, so those refusals take the
 * same path as database errors. Errors are logged as ExceptionUtil.getBriefDetails passed through
 * ExceptionUtil.dbLogSanitization, then rethrown as an IllegalStateException with a fixed message;
 * dropTable alone discards its errors.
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

/**
 * Holds no per-instance state, so one instance can serve any number of callers; each method works
 * only with its own connection.
 */
public class YcAnalysisLimitPostgresDAO implements YCAnalysisLimitDAO {
    /**
     * Static logger used by every catch block in this class.
     */
    public static final Logger s_logger = LogManager.getLogger(YcAnalysisLimitPostgresDAO.class);

    /**
     * Delegates to the int overload, so the zero checks there apply equally to an entity whose
     * user id or either limit is zero.
     */
    @Override
    public int insert(YCAnalysisLimit ycAnalysisLimit) {
        return insert(
                ycAnalysisLimit.getUserId(),
                ycAnalysisLimit.getAcMonthlyLimit(),
                ycAnalysisLimit.getIcMonthlyLimit());
    }

    /**
     * NOW() supplies last_updated from the Postgres server clock at insert time; the caller cannot
     * set it.
     */
    private static String INSERT_YC_ANALYSIS_LIMIT = "INSERT INTO yc_analysis_limit " +
            "(user_id, ac_monthly_limit, ic_monthly_limit, last_updated) VALUES (?, ?, ?, NOW())";

    /**
     * The returned int is read from the generated-keys result requested with
     * RETURN_GENERATED_KEYS; column 1 of that result is taken as the new row's key.
     */
    @Override
    public int insert(int userId, int acLimit, int icLimit) {
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_YC_ANALYSIS_LIMIT, Statement.RETURN_GENERATED_KEYS)) {
            // The connection is already open when these checks run, so a zero argument still costs
            // a connection before failing. Example: insert(0, 10, 10) stops here, logs "User id is
            // not valid", and surfaces as "Failed to insert data in yc_analysis_limit".
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            if (acLimit == 0) {
                throw new IllegalStateException("AC limit is not valid");
            }

            if (icLimit == 0) {
                throw new IllegalStateException("IC limit is not valid");
            }

            statement.setInt(1, userId);
            statement.setInt(2, acLimit);
            statement.setInt(3, icLimit);
            statement.execute();

            // Reading the key requires the execute above to have run first; an empty result raises
            // a failure that the outer catch converts.
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                } else {
                    throw new IllegalStateException("Sorry, couldn't insert data in yc_analysis_limit");
                }
            }
        } catch (Exception e) {
            // The logged text is getBriefDetails run through dbLogSanitization, where the SQL
            // Server class logs getDetails directly.
            s_logger.error("Failed to insert data in yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to insert data in yc_analysis_limit");
        }
    }

    private static final String SELECT_BY_ANALYSIS_ID = "SELECT * from yc_analysis_limit where yc_analysis_limit_id = ?";

    @Override
    public YCAnalysisLimit selectByYCAnalysisLimitId(int ycAnalysisLimitId) {
        // Rejects only an id of zero; any other value is queried, and what an empty result
        // produces is decided by map.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ANALYSIS_ID, Statement.RETURN_GENERATED_KEYS)) {
            if (ycAnalysisLimitId == 0) {
                throw new IllegalStateException("Analysis limit id is not valid");
            }

            statement.setInt(1, ycAnalysisLimitId);
            // map reads the open result set; closing happens after it returns, so it must not keep
            // the ResultSet for later use.
            try (ResultSet rs = statement.executeQuery()) {
                return map(rs);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select yc_analysis_limit data by yc_analysis_limit_id " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to select yc_analysis_limit data");
        }
    }

    private static final String SELECT_BY_USER_ID = "SELECT * from yc_analysis_limit where user_id = ?";

    @Override
    public YCAnalysisLimit selectByUserId(int userId) {
        // Looks up by user_id instead of the generated id, which lets callers find a user's limits
        // without having kept the key returned by insert.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID, Statement.RETURN_GENERATED_KEYS)) {
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            statement.setInt(1, userId);
            try (ResultSet rs = statement.executeQuery()) {
                return map(rs);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select yc_analysis_limit data by user_id " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to select yc_analysis_limit data");
        }
    }

    private static final String UPDATE_AC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ? where user_id = ?";

    @Override
    public void updateACLimit(int acLimit, int userId) {
        // No check is made on acLimit, so zero can be stored here even though insert refuses it.
        // Whether any row matched is not checked.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_AC_LIMIT_BY_USER_ID)) {
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            statement.setInt(1, acLimit);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }
    }

    private static final String UPDATE_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ic_monthly_limit = ? where user_id = ?";

    @Override
    public void updateICLimit(int icLimit, int userId) {
        // Changes only ic_monthly_limit; last_updated keeps its insert-time value, as none of the
        // update statements touches it.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_IC_LIMIT_BY_USER_ID)) {
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            statement.setInt(1, icLimit);
            statement.setInt(2, userId);
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }
    }


    private static final String UPDATE_AC_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ?, ic_monthly_limit = ? where user_id = ?";

    @Override
    public void updateACICLimit(int acLimit, int icLimit, int userId) {
        // Parameter 1 is the AC limit, 2 the IC limit, 3 the user id, following the order of the
        // placeholders.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_AC_IC_LIMIT_BY_USER_ID)) {
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            statement.setInt(1, acLimit);
            statement.setInt(2, icLimit);
            statement.setInt(3, userId);
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update yc_analysis_limit data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to update yc_analysis_limit data");
        }
    }

    private static final String DELETE_BY_ID = "DELETE FROM yc_analysis_limit where yc_analysis_limit_id = ?";

    @Override
    public void deleteById(int ycAnalysisLimitId) {

        // Deleting an id that is absent is not reported; execute succeeds with no rows affected.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ID)) {
            if (ycAnalysisLimitId == 0) {
                throw new IllegalStateException("YC analysis limit id is not valid");
            }

            statement.setInt(1, ycAnalysisLimitId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    private static final String DELETE_BY_USER_ID = "DELETE FROM yc_analysis_limit where user_id = ?";

    @Override
    public void deleteByUserId(int userId) {

        // Every row for the user is removed in one statement; zero is the only id refused.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID)) {
            if (userId == 0) {
                throw new IllegalStateException("User id is not valid");
            }

            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    private static final String DELETE_ALL = "DELETE FROM yc_analysis_limit";

    @Override
    public void deleteAll() {
        // Clears all rows with no filter and no canDelete call; the table definition remains.
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {

            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete data from yc_analysis_limit " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            throw new IllegalStateException("Failed to delete yc_analysis_limit data");
        }
    }

    private static String DROP_ALL_SQL = "DROP TABLE yc_analysis_limit";

    /**
     * canDelete is invoked first and outside the try, so an exception from it propagates and the
     * DROP never runs. Errors during the DROP, including a missing table, are caught and dropped
     * without a log entry.
     */
    public void dropTable() {
        DBDeleteUtil.canDelete();
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = cxn.prepareStatement(DROP_ALL_SQL)) {
            statement.execute();
        } catch (Exception ignore) {
            //Ignore
        }
    }

}
