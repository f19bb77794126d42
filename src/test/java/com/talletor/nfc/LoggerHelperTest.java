/*
 * Checks LoggerHelper's local journal, its cap and newest-first order, that a failed post is kept
 * marked offline, and that logins and NFC scans are posted with their fields. Posts leave the main
 * thread, so the tests wait on the portal's recorded requests.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoggerHelperTest extends PortalTest {

    @Test
    public void journalKeepsTheNewest200Lines() {
        LoggerHelper logger = new LoggerHelper(app);
        // 201 logins, user0 to user200. The cap must drop user0, the oldest, and put user200
        // first.
        for (int i = 0; i <= 200; i++) logger.logLogin("user" + i, "admin", "");
        String[] lines = logger.getAllLogs().split("\n");
        assertEquals(200, lines.length);
        // The trailing " |" keeps "user20" from also matching "user200" and similar names.
        assertTrue(lines[0], lines[0].contains("user200 |"));
        assertTrue(lines[199], lines[199].contains("user1 |"));
    }

    @Test
    public void aFailedPostIsKeptOffline() {
        drop("/api/mobile/log_action");
        LoggerHelper logger = new LoggerHelper(app);
        logger.log("ПРОЧТЕНИЕ КАРТЫ", "Иванов Иван", "RFID: 04A1B2C3");
        // The offline entry appears only after the post has failed, so the test waits for it. It
        // must start the journal, which means it is the newest line.
        until(() -> logger.getAllLogs().startsWith("[OFFLINE] ПРОЧТЕНИЕ КАРТЫ | RFID: 04A1B2C3\n["));
    }

    @Test
    public void anAdminsLoginIsPosted() {
        loginAsAdmin(Robolectric.setupActivity(MainActivity.class));
        untilPosted("/api/mobile/log_login", "\"username\":\"admin\"", "\"user_role\":\"admin\"", "\"client_name\":\"\"");
    }

    @Test
    public void aScanIsPosted() {
        new LoggerHelper(app).logNfcScan("04A1B2C3", "Иванов Иван", "Ромашка", "OK");
        untilPosted("/api/mobile/log_nfc_scan", "\"rfid\":\"04A1B2C3\"", "\"driver_name\":\"Иванов Иван\"",
                "\"client_name\":\"Ромашка\"", "\"status\":\"OK\"");
    }

    /** Waits for a post to path whose body holds each part. */
    private static void untilPosted(String path, String... parts) {
        // A recorded request starts with "POST path?" because the server writes the path and then
        // "?" before the query. Every part may appear anywhere in the body.
        until(() -> requests.stream().anyMatch(r -> r.startsWith("POST " + path + "?") && Arrays.stream(parts).allMatch(r::contains)));
    }
}
