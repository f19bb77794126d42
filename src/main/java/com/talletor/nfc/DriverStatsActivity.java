package com.talletor.nfc;

/**
 * The drivers' side of the statistics: one row per driver from the card accesses that
 * MainActivity logs. Everything but the endpoint is AccessStatisticsActivity's.
 */
public class DriverStatsActivity extends AccessStatisticsActivity {
    {
        statsPath = "/api/mobile/driver_stats";
    }
}
