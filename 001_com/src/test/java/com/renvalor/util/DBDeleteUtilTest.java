package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.dao.mydashboard.DashboardDBDAO;
import com.renvalor.framework.connector.JDBCConnector;

import org.junit.jupiter.api.Test;

public class DBDeleteUtilTest {

    private static final String JDBC_URL = "JDBC_URL";

    @Test
    public void bulkDeletesRunOnlyAgainstADatabaseOnThisMachine() {
        DashboardDBDAO dashboardDAO = new DashboardDBDAO();
        int dashboardId = dashboardDAO.insert("kept-" + System.nanoTime());
        String testURL = System.getProperty(JDBC_URL);
        try {
            for (String local : new String[] { "jdbc:mysql://localhost/security", "jdbc:mysql://127.0.0.1:3306/security" }) {
                System.setProperty(JDBC_URL, local);
                JDBCConnector.loadJDBCProperties();
                DBDeleteUtil.canDelete();
            }
            for (String remote : new String[] { "jdbc:mysql://db.example.com:3306/security", "jdbc:mysql://10.1.2.3/security", null }) {
                if (remote == null) {
                    System.clearProperty(JDBC_URL);
                } else {
                    System.setProperty(JDBC_URL, remote);
                }
                JDBCConnector.loadJDBCProperties();
                assertThrows(IllegalStateException.class, DBDeleteUtil::canDelete);
            }
            // the connection pool still reaches the tests' MariaDB: only the guard keeps the rows
            assertThrows(IllegalStateException.class, dashboardDAO::delete);
        } finally {
            System.setProperty(JDBC_URL, testURL);
            JDBCConnector.loadJDBCProperties();
        }
        assertEquals(dashboardId, dashboardDAO.selectByDashboardId(dashboardId).getDashboardId());
        dashboardDAO.deleteByDashboardId(dashboardId);
    }
}
