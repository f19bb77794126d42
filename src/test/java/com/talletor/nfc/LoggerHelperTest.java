package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoggerHelperTest extends PortalTest {

    @Test
    public void journalKeepsTheNewest200Lines() {
        LoggerHelper logger = new LoggerHelper(app);
        for (int i = 0; i <= 200; i++) logger.logLogin("user" + i, "admin", "");
        String[] lines = logger.getAllLogs().split("\n");
        assertEquals(200, lines.length);
        assertTrue(lines[0], lines[0].contains("user200 |"));
        assertTrue(lines[199], lines[199].contains("user1 |"));
    }

    @Test
    public void aFailedPostIsKeptOffline() {
        LoggerHelper logger = new LoggerHelper(app); // the portal's https isn't here
        logger.log("ПРОЧТЕНИЕ КАРТЫ", "Иванов Иван", "RFID: 04A1B2C3");
        until(() -> logger.getAllLogs().startsWith("[OFFLINE] ПРОЧТЕНИЕ КАРТЫ | RFID: 04A1B2C3\n["));
    }
}
