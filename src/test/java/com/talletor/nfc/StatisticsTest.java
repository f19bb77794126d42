/*
 * Runs the access-statistics and driver-statistics screens against canned server replies. It
 * checks the rows each list shows, the query each request carries, and what appears in place of
 * the list on an empty or 401 reply. rows reads the items behind lvStatistics, and untilRows waits
 * until they match exactly and the list is visible. openAdmins starts the admin screen with a
 * session cookie and a role.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatisticsTest extends PortalTest {
    private static final String ADMINS = "/api/mobile/simple_stats";
    private static final String IVANOVA = "{\"username\":\"ivanova\",\"user_role\":\"client_admin\",\"login_source\":\"web\",\"login_count\":1,\"last_login\":\"2026-12-15 17:05:00\"}";

    /**
     * Returns an empty list while the ListView has no adapter yet, so a waiting caller keeps
     * polling instead of hitting a null adapter.
     */
    private static List<Object> rows(Activity stats) {
        ListAdapter adapter = ((ListView) stats.findViewById(R.id.lvStatistics)).getAdapter();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getItem(i));
        return rows;
    }

    private static void untilRows(Activity stats, String... rows) {
        // Both the exact order of the rows and the list's visibility must match, so rows left
        // behind a shown empty-state text do not pass.
        until(() -> rows(stats).equals(List.of(rows)) && stats.findViewById(R.id.lvStatistics).getVisibility() == View.VISIBLE);
    }

    /**
     * The session_cookie extra appears as "session=s1" at the end of each expected request, and
     * user_role becomes the role query parameter.
     */
    private AccessStatisticsActivity openAdmins() {
        return Robolectric.buildActivity(AccessStatisticsActivity.class, new Intent(app, AccessStatisticsActivity.class)
                .putExtra("session_cookie", "session=s1").putExtra("user_role", "admin")).setup().get();
    }

    @Test
    public void adminStatisticsFollowThePeriodAndTheSearch() {
        answer(ADMINS, 200, "{\"success\":true,\"statistics\":[{\"username\":\"admin\",\"user_role\":\"admin\",\"login_source\":\"mobile\","
                + "\"login_count\":3,\"last_login\":\"2026-12-16 08:30:00\"}," + IVANOVA + "]}");
        AccessStatisticsActivity stats = openAdmins();
        // A row joins a role icon, the username, a login-source icon, the login count and
        // last_login cut to day.month hours:minutes, for example "2026-12-16 08:30:00" becomes
        // "16.12 08:30".
        untilRows(stats, "🔧 admin 📱 | 3 р | 16.12 08:30", "🏢 ivanova 🌐 | 1 р | 15.12 17:05");
        // The first load asks for period=week and sends no search parameters.
        assertTrue(requested("GET " + ADMINS + "?role=admin&period=week session=s1"));

        ((Spinner) stats.findViewById(R.id.spPeriod)).setSelection(2);
        ((EditText) stats.findViewById(R.id.etSearchUsername)).setText(" iva ");
        ((EditText) stats.findViewById(R.id.etSearchClient)).setText("Ромашка");
        // This reply holds only the matching user, so the list must shrink to a single row after
        // the search.
        answer(ADMINS, 200, "{\"success\":true,\"statistics\":[" + IVANOVA + "]}");
        stats.findViewById(R.id.btnSearch).performClick();
        untilRows(stats, "🏢 ivanova 🌐 | 1 р | 15.12 17:05");
        // Spinner position 2 is sent as period=month. The username " iva " is trimmed to "iva",
        // and the client text is sent percent-encoded as UTF-8.
        assertTrue(requested("?role=admin&period=month&username=iva&client=%D0%A0%D0%BE%D0%BC%D0%B0%D1%88%D0%BA%D0%B0 "));

        stats.findViewById(R.id.btnReset).performClick();
        assertEquals("", ((EditText) stats.findViewById(R.id.etSearchUsername)).getText().toString());
        // After reset, the reload keeps period=month but drops the username and client parameters.
        // It is polled for because the request need not be sent before performClick returns.
        until(() -> requested("?role=admin&period=month session=s1"));
    }

    @Test
    public void emptyAndUnauthorizedAnswersShowInPlaceOfTheList() {
        answer(ADMINS, 200, "{\"success\":true,\"statistics\":[]}");
        AccessStatisticsActivity stats = openAdmins();
        TextView empty = stats.findViewById(R.id.tvEmpty);
        // An empty statistics array leaves the list empty, and tvEmpty is shown instead.
        until(empty::isShown);
        // A 401 reply with an empty body makes the next search replace the list with the sign-in
        // message.
        answer(ADMINS, 401, "");
        stats.findViewById(R.id.btnSearch).performClick();
        untilShows(empty, "Не авторизован. Войдите заново.");
    }

    @Test
    public void driverStatisticsListEachDriversAccesses() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        loginAsAdmin(main);
        menu(main, 3);
        answer("/api/mobile/driver_stats", 200, "{\"success\":true,\"statistics\":["
                + "{\"driver_name\":\"Иванов Иван\",\"client_name\":\"Ромашка\",\"access_count\":2,\"last_access\":\"2026-12-16 08:30:00\"},"
                + "{\"driver_name\":\"Петров Пётр\",\"client_name\":\"\",\"access_count\":1,\"last_access\":\"2026-12-15 07:05:00\"}]}");
        // The driver screen is built from the intent that MainActivity started after the admin
        // login and menu item 3, so its session and role come from that login.
        DriverStatsActivity drivers = Robolectric.buildActivity(DriverStatsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The client name is added in parentheses only when it is non-empty, as the second driver
        // shows.
        untilRows(drivers, "🚛 Иванов Иван (Ромашка) | 2 р | 16.12 08:30", "🚛 Петров Пётр | 1 р | 15.12 07:05");
        assertTrue(requested("GET /api/mobile/driver_stats?role=admin&period=week session=s1"));

        answer("/api/mobile/driver_stats", 401, "");
        drivers.findViewById(R.id.btnSearch).performClick();
        untilShows(drivers.findViewById(R.id.tvEmpty), "Не авторизован. Войдите заново.");
    }
}
