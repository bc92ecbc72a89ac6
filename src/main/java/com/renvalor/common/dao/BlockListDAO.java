/*
 * Reads and writes rows of the black_list table through its bad_domain column. Each public method
 * opens its own connection from JDBCConnector and closes it with try-with-resources. Any failure
 * is logged and rethrown as IllegalStateException, so callers see only unchecked errors. Both
 * select methods share map to turn rows into BlockListData objects. delete removes every row, so
 * calling it and then insert for each domain replaces the whole list.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.BlockListData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockListDAO {
	public final static Logger s_logger = LogManager.getLogger(BlockListDAO.class);

	/**
	 * Adds one bad_domain row; whether a repeated domain is rejected depends on the table's own
	 * constraints.
	 */
	private static String INSERT_USER_SQL = "INSERT INTO black_list (bad_domain) VALUES (?)";

	public void insert(final String badDomainName) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_USER_SQL);) {
			statement.setString(1, badDomainName);
			statement.execute();
		} catch (Exception e) {
			s_logger.error(
					"Failed to insert block_list. : " + badDomainName + ", because of: " + ExceptionUtil.getDetails(e));
			// The domain and cause go to the log, but the thrown exception carries neither.
			throw new IllegalStateException("Sorry, couldn't insert the block_list");
		}
	}

	/**
	 * Matches bad_domain by equality: an unlisted domain gives an empty list, and duplicate rows
	 * would each give an entry.
	 */
	private static String SELECT_BAD_DOMAINS = "SELECT * FROM black_list Where bad_domain =?";

	public List<BlockListData> select(String badDomainName) {
		List<BlockListData> results = new ArrayList<BlockListData>();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BAD_DOMAINS);) {
			statement.setString(1, badDomainName);
			ResultSet resultSet = statement.executeQuery();
			// map reads the ResultSet while the statement is still open; the ResultSet is closed
			// along with the statement when the try block exits.
			results = map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve block list");
		}

		return results;
	}
	
	private static String SELECT_ALL = "SELECT * FROM black_list";
	
	/**
	 * Returns every row; an empty table gives an empty list, never null.
	 */
	public List<BlockListData> selectAll() {
		List<BlockListData> results = new ArrayList<BlockListData>();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL);) {
			ResultSet resultSet = statement.executeQuery();
			results = map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve block list");
		}

		return results;
	}
	
	/**
	 * Reads only bad_domain and builds a new BlockListData per row. It walks the cursor to its
	 * end, so the ResultSet cannot be read again, and returns an empty list when there are no
	 * rows.
	 */
	protected static List<BlockListData> map(ResultSet resultSet) throws Exception {
		List<BlockListData> blacklist = new ArrayList<BlockListData>();
		while (resultSet.next()) {
			BlockListData badDomain = new BlockListData();
			badDomain.setBadDomainName(resultSet.getString("bad_domain"));
			blacklist.add(badDomain);
		}
		return blacklist;
	}
	
	private static String DELETE_ALL_BLOCKLIST_SQL = "DELETE FROM black_list";

	/**
	 * The DELETE has no WHERE clause, so it clears the entire table.
	 */
	public void delete() {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BLOCKLIST_SQL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete block_list");
		}
	}
}
