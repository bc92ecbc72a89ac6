/*
 * Exercises FTReportDAO against the live database for a fresh user id. It inserts a successful and
 * a failed report, reads them back and checks the per-type aggregates, the monthly count and the
 * billing-cycle count. It then tags and deletes one report and finally removes all of the user's
 * reports and the bill row the test added itself.
 */
package com.renvalor.fastthread.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * FastThread report records and the counts of the current month and billing cycle, on MariaDB.
 */
public class FTReportDAOTest {

    private static final ReportType TYPE = ReportType.THREAD_DUMP;

    @Test
    public void reportsAreStoredCountedTaggedAndDeleted() throws Exception {
        FTReportDAO reportDAO = new FTReportDAO();
        // nanoTime % 1_000_000 lies in -999,999..999,999, so the id lies in 1..1,999,999; a
        // remainder of 123,456 gives 1,123,456. This keeps runs from sharing rows.
        int userId = 1_000_000 + (int) (System.nanoTime() % 1_000_000);
        reportDAO.insert(userId, "dump.txt", "ft/" + userId + "/a", TYPE, "SUCCESS", 2, 40, 3, 1, "WEB", true, null, false);
        reportDAO.insert(userId, "bad.txt", "ft/" + userId + "/b", TYPE, "FAILED", 0, 0, 0, 0, null, true, null, false);
        // A null report type makes insert throw. The size check below, which reads by this same
        // user id, shows that nothing was stored for it.
        assertThrows(IllegalStateException.class, () -> reportDAO.insert(userId, "x.txt", "ft/x", null, "SUCCESS", 0, 0, 0, 0, null, true, null, false));

        List<FTReport> reports = reportDAO.selectAllReportsByUserId(userId);
        assertEquals(2, reports.size());
        FTReport report = reportDAO.selectReportById("ft/" + userId + "/a");
        assertEquals(ReportStatus.SUCCESS, report.getStatus());
        assertEquals(TYPE, report.getReportType());
        // The FAILED report was inserted with zeros, so both the max of 40 and the sum of 2 come
        // from the SUCCESS report's arguments alone.
        assertEquals(40, reportDAO.selectMaxThreadCountByReportType(userId, TYPE));
        assertEquals(2, reportDAO.selectProblemsSumByReportType(userId, TYPE));
        // a failed analysis does not count against the month
        assertEquals(1, reportDAO.getCurrentMonthReportCountByUserIdAndType(TYPE, userId));

        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement bill = cxn.prepareStatement("INSERT INTO bill (user_id, billing_date, status, product) VALUES (?, NOW() - INTERVAL 1 DAY, 'PAID', 'FT')")) {
            bill.setInt(1, userId);
            bill.execute();
        }
        // A bill dated a day ago starts the billing cycle. Both reports count since then, the
        // FAILED one included, unlike the monthly count above.
        assertEquals(2, reportDAO.getReportCountByBillingDate(userId, TYPE, "PAID", "FT"));

        assertEquals(1, reportDAO.updateReportTagsById("slow", report.getId()));
        assertEquals("slow", reportDAO.selectTagById(report.getId()).getTags());
        reportDAO.delete(userId, report.getId());
        // After the tagged SUCCESS report is deleted, only the FAILED report of this type remains
        // active.
        assertEquals(1, reportDAO.getAllReportsByTypeActiveCount(userId, TYPE));

        reportDAO.deleteByUserId(userId);
        assertTrue(reportDAO.selectAllReportsByUserId(userId).isEmpty());
        // The bill row was inserted by hand, so deleteByUserId does not remove it and it is
        // deleted here.
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement bill = cxn.prepareStatement("DELETE FROM bill WHERE user_id = ?")) {
            bill.setInt(1, userId);
            bill.execute();
        }
    }
}
