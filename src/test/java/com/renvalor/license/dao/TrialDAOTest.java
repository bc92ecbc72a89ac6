/*
 * Round-trips one trial row through TrialDAO against the live database. It inserts the row, reads
 * it back by id and by user and product code, and checks that selectRemainderTrials(3) leaves it
 * out. It then checks that two bad inserts are refused, deletes by user and confirms the row is
 * gone.
 */
package com.renvalor.license.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.license.entity.TrialData;

import org.junit.jupiter.api.Test;

/**
 * The trial licences on MariaDB.
 */
public class TrialDAOTest {

    @Test
    public void trialIsStoredReadAndDeleted() {
        TrialDAO trialDAO = new TrialDAO();
        // The id is a million plus nanoTime modulo a million, so repeated runs on a shared
        // database rarely collide; a clock ending in 123456 gives 1123456.
        int userId = 1_000_000 + (int) (System.nanoTime() % 1_000_000);
        int trialId = trialDAO.insert(userId, "YC", "licenses/yc.lic", 0, 14, "127.0.0.1", "key-1", "India", "SRE");

        TrialData trial = trialDAO.select(trialId);
        assertEquals(userId, trial.getUserId());
        assertEquals("licenses/yc.lic", trial.getLicenseS3Path());
        assertEquals(14, trial.getDuration());
        assertEquals("key-1", trial.getApiKey());
        assertEquals(trialId, trialDAO.select(userId, "YC").get(0).getTrialId());
        assertEquals(0, trialDAO.selectRemainderTrials(3).stream().filter(t -> t.getUserId() == userId).count());

        // A duration of zero here, and a blank API key on the next line, must each make insert
        // throw IllegalStateException even though every other argument is valid.
        assertThrows(IllegalStateException.class, () -> trialDAO.insert(userId, "YC", "licenses/yc.lic", 0, 0, null, "key-2", "India", "SRE"));
        assertThrows(IllegalStateException.class, () -> trialDAO.insert(userId, "YC", "licenses/yc.lic", 0, 14, null, " ", "India", "SRE"));

        trialDAO.deleteByUserId(userId);
        // After deleteByUserId, select by id returns null rather than throwing.
        assertNull(trialDAO.select(trialId));
    }
}
