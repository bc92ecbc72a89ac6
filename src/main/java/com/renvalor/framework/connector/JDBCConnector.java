/*
 * Holds database and search-service settings in static fields and hands out pooled MySQL
 * connections from one shared HikariDataSource. The settings load once when the class initializes.
 * Each setting comes from a JVM system property when one is set and otherwise from the connector
 * properties file. getConnection builds the pool on first use and reuses it afterwards, and
 * startMonitoring can attach a daemon timer that prints pool counts. The getters only expose the
 * loaded strings.
 */
package com.renvalor.framework.connector;

import com.mysql.cj.jdbc.Driver;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBCConnector {
	private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);
	private static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";
	private static final String CONNECTION_QUERY_STRING = "?useUnicode=true&characterEncoding=utf8";
	private static String DB_URL;
	private static String USER;
	private static String PASS;
	private static String YC_ANSWERS_API_URL;

	// ElasticSearch configuration
	private static String HOST;
	private static String SERVICE_NAME;
	private static String ES_REGION;
	private static String ACCESS_KEY;
	private static String SECRETE_KEY;

	/**
	 * Guarded by the class lock, so only the first startMonitoring call creates a timer.
	 */
	private static volatile boolean monitorStarted = Boolean.FALSE;
	private static HikariDataSource cloudDBDataSource = null;

	static {
		loadJDBCProperties();
	}

	/**
	 * Fills every static setting. A system property takes precedence and is trimmed, while a value
	 * from the file is used untrimmed. A key missing from both sources becomes the four-character
	 * string "null", because String.valueOf(Object) turns a null entry into that text. A pool that
	 * is already built keeps the URL and credentials it was created with.
	 */
	public static void loadJDBCProperties() {
		Properties JDBCProperties = FileUtil.loadConnectorProperties();

		if(System.getProperty("JDBC_URL") != null) {
			DB_URL = System.getProperty("JDBC_URL").trim();
		} else {
			DB_URL = String.valueOf(JDBCProperties.get("JDBC_URL"));
		}
		if(System.getProperty("JDBC_USER") != null) {
			USER = System.getProperty("JDBC_USER").trim();
		} else {
			USER = String.valueOf(JDBCProperties.get("JDBC_USER"));
		}
		if(System.getProperty("JDBC_PASSWORD") != null) {
			PASS = System.getProperty("JDBC_PASSWORD").trim();
		} else {
			PASS = String.valueOf(JDBCProperties.get("JDBC_PASSWORD"));
		}

		if(System.getProperty("YCANSWERS_API") != null) {
			YC_ANSWERS_API_URL = System.getProperty("YCANSWERS_API").trim();
		} else {
			YC_ANSWERS_API_URL = String.valueOf(JDBCProperties.get("YCANSWERS_API"));
		}

		// ElasticSearch configuration
		if(System.getProperty("HOST") != null) {
			HOST = System.getProperty("HOST").trim();
		} else {
			HOST = String.valueOf(JDBCProperties.get("HOST"));
		}
		if(System.getProperty("SERVICE_NAME") != null) {
			SERVICE_NAME = System.getProperty("SERVICE_NAME").trim();
		} else {
			SERVICE_NAME = String.valueOf(JDBCProperties.get("SERVICE_NAME"));
		}
		if(System.getProperty("ES_REGION") != null) {
			ES_REGION = System.getProperty("ES_REGION").trim();
		} else {
			ES_REGION = String.valueOf(JDBCProperties.get("ES_REGION"));
		}
		if(System.getProperty("ACCESS_KEY") != null) {
			ACCESS_KEY = System.getProperty("ACCESS_KEY").trim();
		} else {
			ACCESS_KEY = String.valueOf(JDBCProperties.get("ACCESS_KEY"));
		}
		if(System.getProperty("SECRETE_KEY") != null) {
			SECRETE_KEY = System.getProperty("SECRETE_KEY").trim();
		} else {
			SECRETE_KEY = String.valueOf(JDBCProperties.get("SECRETE_KEY"));
		}
	}

	// Single background monitor to avoid per-call threads
	public static void startMonitoring(HikariDataSource dataSource) {
		// Checking and setting the flag inside one lock means two threads calling at the same
		// moment still start a single timer.
		synchronized (JDBCConnector.class) {
			if (monitorStarted) return;  // already running
			monitorStarted = true;
		}

		// The daemon flag keeps this timer thread from holding the JVM open at shutdown.
		Timer timer = new Timer("MySQL-HikariCP-Monitor", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// This catch matters because an exception escaping a TimerTask cancels the Timer
				// and stops all later reports.
				try {
					HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
					System.out.printf(
							"MySQL HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
							cloudDBDataSource.getPoolName(),
							poolBean.getTotalConnections(),
							poolBean.getActiveConnections(),
							poolBean.getIdleConnections(),
							poolBean.getThreadsAwaitingConnection()
							);
				} catch (Exception e) {
					System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
				}
			}
		}, 0, 10_000); // every 10 seconds
	}

	/**
	 * Returns a pooled connection that the caller must close to give it back. The pool waits up to
	 * 10 seconds for a free connection and then throws SQLException.
	 */
	public static Connection getConnection() throws SQLException {
		cloudDBDataSource=  initDataSource();
				
		return cloudDBDataSource.getConnection();
	}

	/**
	 * Creation is double-checked under the class lock, so concurrent first calls build one pool
	 * and later calls skip the lock.
	 */
	private static HikariDataSource initDataSource() {
		if (cloudDBDataSource == null) {
			synchronized (JDBCConnector.class) {
				if (cloudDBDataSource == null) {
					cloudDBDataSource = buildDataSource();
				     s_logger.info("MySQL: Initialized the connection pool - "+ cloudDBDataSource.getPoolName());
				}
			}
		}
		return cloudDBDataSource;
	}

	private static HikariDataSource buildDataSource() {
		HikariConfig config = new HikariConfig();
		// nanoTime gives each pool a distinct name, which is also the name its JMX MBeans are
		// registered under.
		config.setPoolName("MySQL-Pool-" + System.nanoTime());
		config.setDriverClassName(Driver.class.getName());   // MySQL Connector/J
		config.setJdbcUrl(DB_URL + CONNECTION_QUERY_STRING);
		config.setUsername(USER);
		config.setPassword(PASS);

		// Pool sizing + aggressive recycling to avoid stale connections
		config.setMaximumPoolSize(10);
		config.setMinimumIdle(5);
		config.setIdleTimeout(30000);      // close idle connections after 30 seconds aggressively
		config.setConnectionTimeout(10000); // fail fast if cannot get connection in 10 seconds
		config.setMaxLifetime(1800000);    // recycle connections after 30 minutes
		// Enable leak detection
		config.setLeakDetectionThreshold(5000); // 5 seconds -> warns if connection not closed

		config.setRegisterMbeans(true); // expose metrics via JMX

		cloudDBDataSource= new HikariDataSource(config);
		return cloudDBDataSource;
	}

	public static String jdbcURL() {
		return DB_URL;
	}

	public static String getYCAnswersAPIURL() {
		return YC_ANSWERS_API_URL;
	}

	/**
	 * @return the HOST
	 */
	public static String getHost() {
		return HOST;
	}

	/**
	 * @return the SERVICE_NAME
	 */
	public static String getServiceName() {
		return SERVICE_NAME;
	}
	/**
	 * @return the ES_REGION
	 */
	public static String getESRegion() {
		return ES_REGION;
	}

	/**
	 * @return the ACCESS_KEY
	 */
	public static String getESAccessKey() {
		return ACCESS_KEY;
	}

	/**
	 * @return the SECRETE_KEY
	 */
	public static String getESSecreteKey() {
		return SECRETE_KEY;
	}
}
