/*
 * Inserts a blocked domain and finds it by exact name but not under another name. delete with no
 * argument then empties the whole list, as selectAll shows.
 */
package com.renvalor.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The blocked e-mail domains on MariaDB.
 */
public class BlockListDAOTest {

    @Test
    public void blockedDomainsAreStoredFoundAndCleared() {
        BlockListDAO blockListDAO = new BlockListDAO();
        blockListDAO.insert("spam.example");
        assertEquals("spam.example", blockListDAO.select("spam.example").get(0).getBadDomainName());
        assertTrue(blockListDAO.select("mail.example").isEmpty());
        blockListDAO.delete();
        assertTrue(blockListDAO.selectAll().isEmpty());
    }
}
