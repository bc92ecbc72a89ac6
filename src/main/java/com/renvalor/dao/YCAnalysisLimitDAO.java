/*
 * Declares the operations for per-user monthly limit records, with two default mappers that turn
 * query results into YCAnalysisLimit objects. Both mappers read the same four columns. map takes
 * at most one row, and mapAll reads all remaining rows.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCAnalysisLimit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public interface YCAnalysisLimitDAO {
    public abstract int insert(YCAnalysisLimit ycAnalysisLimit);
    public abstract int insert(int userId, int acMonthlyLimit, int icMonthlyLimit);
    public abstract YCAnalysisLimit selectByYCAnalysisLimitId(int ycAnalysisLimitId);
    public abstract YCAnalysisLimit selectByUserId(int userId);
    public abstract void updateACLimit(int acMonthlyLimit, int userId);
    public abstract void updateICLimit(int icMonthlyLimit, int userId);
    public abstract void updateACICLimit(int acMonthlyLimit, int icMonthlyLimit, int userId);
    public abstract void deleteById(int ycAnalysisLimitId);
    public abstract void deleteByUserId(int userId);
    public abstract void deleteAll();


    /**
     * Advances the cursor exactly once, returning that row as an object or null when no row
     * remains. On a fresh result set it therefore yields only the first match.
     */
    public default YCAnalysisLimit map(ResultSet resultSet) throws SQLException {

        if(resultSet.next()) {

            YCAnalysisLimit ycAnalysisLimit = new YCAnalysisLimit();
            ycAnalysisLimit.setUserId(resultSet.getInt("user_id"));
            ycAnalysisLimit.setAcMonthlyLimit(resultSet.getInt("ac_monthly_limit"));
            ycAnalysisLimit.setIcMonthlyLimit(resultSet.getInt("ic_monthly_limit"));
            ycAnalysisLimit.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));

            return ycAnalysisLimit;
        }
        return null;
    }

    /**
     * Reads from the current cursor position to the end, so rows already consumed by map are
     * skipped. An empty result gives an empty list, never null.
     */
    public default List<YCAnalysisLimit> mapAll(ResultSet resultSet) throws SQLException {
        List<YCAnalysisLimit> ycAnalysisLimits = new ArrayList<>();

        while(resultSet.next()) {

            YCAnalysisLimit ycAnalysisLimit = new YCAnalysisLimit();
            ycAnalysisLimit.setUserId(resultSet.getInt("user_id"));
            ycAnalysisLimit.setAcMonthlyLimit(resultSet.getInt("ac_monthly_limit"));
            ycAnalysisLimit.setIcMonthlyLimit(resultSet.getInt("ic_monthly_limit"));
            ycAnalysisLimit.setYcAnalysisLimitId(resultSet.getInt("yc_analysis_limit_id"));
            ycAnalysisLimits.add(ycAnalysisLimit);
        }
        return ycAnalysisLimits;
    }

}
