package com.renvalor.util;

import com.renvalor.framework.connector.JDBCConnector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The guard before every bulk delete, table drop and user wipe: such deletes run only against a database on this
 * machine (a developer's or a test's MySQL, JDBC_URL on localhost), never against a remote, production one.
 */
public class DBDeleteUtil {

	private static final Logger s_logger = LogManager.getLogger(DBDeleteUtil.class);

	private static final String JDBC_URL_HOST_START = "//";

	/**
	 * Callers run this before deleting; it throws IllegalStateException when the host is not
	 * local.
	 */
	public static void canDelete() {
		String jdbcURL = JDBCConnector.jdbcURL();
		if (!URLBuilder.isLocalHost(getHost(jdbcURL))) {
			s_logger.error("Delete refused, the database is not on this machine: " + jdbcURL);
			throw new IllegalStateException("Sorry, deleting data is not allowed on this database");
		}
	}

	/**
	 * The host of a JDBC URL such as jdbc:mysql://127.0.0.1:3306/db; null when it names none.
	 */
	private static String getHost(String jdbcURL) {
		if (jdbcURL == null || !jdbcURL.contains(JDBC_URL_HOST_START)) {
			return null;
		}
		String host = jdbcURL.substring(jdbcURL.indexOf(JDBC_URL_HOST_START) + JDBC_URL_HOST_START.length());
		int end = 0;
		while (end < host.length() && ":/?,".indexOf(host.charAt(end)) < 0) {
			end++;
		}
		return host.substring(0, end);
	}
}
