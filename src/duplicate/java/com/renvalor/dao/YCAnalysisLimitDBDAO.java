/*
 * JDBC data access for the yc_analysis_limit table, which holds a per-user AC and IC monthly
 * limit. It can insert a row, read one row by record id or by user id, change either limit or both
 * for a user, and delete by record id, by user id or all rows. Each method takes its own
 * connection from JDBCConnector and closes it through try-with-resources, so calls share only the
 * logger and the SQL constants. Any failure, including the argument checks thrown inside each try
 * block, is logged with ExceptionUtil details and rethrown as an IllegalStateException with a
 * generic message.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCAnalysisLimit;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAnalysisLimitDBDAO implements YCAnalysisLimitDAO
{
	public static final Logger s_logger = LogManager.getLogger(YCAnalysisLimitDBDAO.class);
	@Override
	public int insert (YCAnalysisLimit ycAnalysisLimit)
	{
		// Passes the entity's fields in the order user id, AC limit, IC limit, which is the
		// parameter order the overload below expects.
		return insert(ycAnalysisLimit.getUserId(), ycAnalysisLimit.getAcMonthlyLimit(), ycAnalysisLimit.getIcMonthlyLimit());
	}
	
	@Override
	public int insert (int userId, int acLimit, int icLimit)
	{
		// The checks run after the connection is opened, so a rejected argument still takes a
		// connection. Its exception is caught below and replaced by the generic insert failure
		// message.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement addRecord = cxn.prepareStatement(INSERT_YC_ANALYSIS_LIMIT, Statement.RETURN_GENERATED_KEYS))
		{
			// Only zero is rejected for each value; negative numbers reach the database unchanged.
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			if(acLimit == 0)
			{
				throw new IllegalStateException("AC limit is not valid");
			}
			if(icLimit == 0)
			{
				throw new IllegalStateException("IC limit is not valid");
			}
			// The parameter indexes follow the column list in INSERT_YC_ANALYSIS_LIMIT, and
			// last_updated is filled by the database through now().
			addRecord.setInt(1, userId);
			addRecord.setInt(2, acLimit);
			addRecord.setInt(3, icLimit);
			addRecord.execute();
			// RETURN_GENERATED_KEYS on the prepared statement makes the new row's key readable
			// here. The first column of the first key row is returned as the new record id.
			try (ResultSet generatedKey = addRecord.getGeneratedKeys())
			{
				if(generatedKey.next())
				{
					return generatedKey.getInt(1);
				}	
				else
				{
					// This case is also caught by the outer catch and rewrapped, so callers never
					// see this message.
					throw new IllegalStateException("Sorry, couldn't insert data in yc_analysis_limit");
				}
			}			
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to insert data in yc_analysis_limit "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to insert data in yc_analysis_limit");
		}		
	}
	/**
	 * The statement has three placeholders for four columns, because last_updated comes from now()
	 * in the SQL.
	 */
	private static String INSERT_YC_ANALYSIS_LIMIT = "INSERT INTO yc_analysis_limit (user_id, ac_monthly_limit, ic_monthly_limit, last_updated) VALUES (?, ?, ?, now())";
	
	@Override
	public YCAnalysisLimit selectByYCAnalysisLimitId (int ycAnalysisLimitId)
	{
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selectRecord = cxn.prepareStatement(SELECT_BY_ANALYSIS_ID, Statement.RETURN_GENERATED_KEYS))
		{
			if(ycAnalysisLimitId == 0)
			{
				throw new IllegalStateException("Analysis limit id is not valid");
			}
			selectRecord.setInt(1, ycAnalysisLimitId);
			try (ResultSet rs = selectRecord.executeQuery())
			{
				// The result set is closed as soon as map returns, so map has to read every value
				// it needs before it returns.
				return map(rs);
			}			
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to select yc_analysis_limit data by yc_analysis_limit_id "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to select yc_analysis_limit data");
		}		
	}
	
	@Override
	public YCAnalysisLimit selectByUserId (int userId)
	{
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selectRecord = cxn.prepareStatement(SELECT_BY_USER_ID, Statement.RETURN_GENERATED_KEYS))
		{
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			selectRecord.setInt(1, userId);
			try (ResultSet rs = selectRecord.executeQuery())
			{
				// A user id that matches no row still reaches map with an empty result set, and
				// its outcome becomes this method's result.
				return map(rs);
			}			
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to select yc_analysis_limit data by user_id "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to select yc_analysis_limit data");
		}
	}
	/**
	 * Both queries use SELECT *, so map reads whatever columns the table currently has.
	 */
	private static final String 
			SELECT_BY_ANALYSIS_ID = "SELECT * from yc_analysis_limit where yc_analysis_limit_id = ?",
			SELECT_BY_USER_ID = "SELECT * from yc_analysis_limit where user_id = ?";

	@Override
	public void updateACLimit (int acLimit, int userId)
	{
		// The limit is bound first and the user id second, matching the placeholder order in
		// UPDATE_AC_LIMIT_BY_USER_ID.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement updateAnalysisLimit = cxn.prepareStatement(UPDATE_AC_LIMIT_BY_USER_ID))
		{
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			updateAnalysisLimit.setInt(1, acLimit);
			updateAnalysisLimit.setInt(2, userId);
			// The updated row count is not checked, so a user with no row is left unchanged
			// without an error. Unlike insert, a zero limit is accepted.
			updateAnalysisLimit.executeUpdate();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to update yc_analysis_limit data "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to update yc_analysis_limit data");
		}
	}
	@Override
	public void updateICLimit (int icLimit, int userId)
	{
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement updateAnalysisLimit = cxn.prepareStatement(UPDATE_IC_LIMIT_BY_USER_ID))
		{
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			updateAnalysisLimit.setInt(1, icLimit);
			updateAnalysisLimit.setInt(2, userId);
			updateAnalysisLimit.executeUpdate();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to update yc_analysis_limit data "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to update yc_analysis_limit data");
		}
	}
	
	@Override
	public void updateACICLimit (int acLimit, int icLimit, int userId)
	{
		// Both limits change in one statement, so they are written together rather than by two
		// separate updates.
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement updateAnalysisLimit = cxn.prepareStatement(UPDATE_AC_IC_LIMIT_BY_USER_ID))
		{
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			updateAnalysisLimit.setInt(1, acLimit);
			updateAnalysisLimit.setInt(2, icLimit);
			updateAnalysisLimit.setInt(3, userId);
			updateAnalysisLimit.executeUpdate();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to update yc_analysis_limit data "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to update yc_analysis_limit data");
		}
	}
	
	private static final String 
		UPDATE_AC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ? where user_id = ?",
		UPDATE_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ic_monthly_limit = ? where user_id = ?",
		UPDATE_AC_IC_LIMIT_BY_USER_ID = "UPDATE yc_analysis_limit set ac_monthly_limit = ?, ic_monthly_limit = ? where user_id = ?";

	@Override
	public void deleteById (int ycAnalysisLimitId)
	{
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement deleteRecord = cxn.prepareStatement(DELETE_BY_ID))
		{
			if(ycAnalysisLimitId == 0)
			{
				throw new IllegalStateException("YC analysis limit id is not valid");
			}
			deleteRecord.setInt(1, ycAnalysisLimitId);
			// A record id that matches nothing deletes no rows and raises no error.
			deleteRecord.execute();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to delete data from yc_analysis_limit "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}		
	}
	@Override
	public void deleteByUserId (int userId)
	{
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement deleteRecord = cxn.prepareStatement(DELETE_BY_USER_ID))
		{
			if(userId == 0)
			{
				throw new IllegalStateException("User id is not valid");
			}
			deleteRecord.setInt(1, userId);
			// Every row with this user id is removed, whether there is one row or several.
			deleteRecord.execute();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to delete data from yc_analysis_limit "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
	}
	
	private static final String 
			DELETE_BY_ID = "DELETE FROM yc_analysis_limit where yc_analysis_limit_id = ?",
			DELETE_BY_USER_ID = "DELETE FROM yc_analysis_limit where user_id = ?",
			DELETE_ALL = "DELETE FROM yc_analysis_limit";
	
	@Override
	public void deleteAll ()
	{
		// The call sits outside the try block, so anything it throws reaches the caller directly,
		// without the logging and rewrapping below, and no connection is opened.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement deleteRecord = cxn.prepareStatement(DELETE_ALL))
		{
			deleteRecord.execute();
		}
		catch(Exception exception)
		{
			s_logger.error("Failed to delete data from yc_analysis_limit "+ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Failed to delete yc_analysis_limit data");
		}
	}
}
