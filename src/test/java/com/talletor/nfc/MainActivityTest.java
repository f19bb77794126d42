/*
 * Exercises MainActivity: the server check line, the message shown without NFC, a driver's tap
 * opening his portal, an admin login remembered across starts until logout, refused logins and
 * roles, and the action journal dialog. Menu items are picked by position. In these tests item 0
 * opens the card reader, 1 card assignment, 3 is for super-admins only, 4 for admins only, 5 logs
 * out and 6 shows the journal.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PortalTest {

    @Test
    public void startShowsTheServerCheck() {
        answer("/ping", 200, "");
        TextView status = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.tvStatus);
        assertTrue(status.isShown());
        untilShows(status, "✅ СВЯЗЬ ЕСТЬ\nПоднесите карту");

        // With no answers set, /ping gets a 404, which the screen reports as an unreachable
        // server.
        answers.clear();
        untilShows(Robolectric.setupActivity(MainActivity.class).findViewById(R.id.tvStatus), "⚠️ СЕРВЕР НЕ ДОСТУПЕН");
    }

    @Test
    public void startWithoutNfcSaysSo() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // The socket is bound but never accepts, so the check's request just waits. It closes when
        // the try ends, and the next @Before restores proxyPort.
        try (ServerSocket silent = new ServerSocket(0)) {
            proxyPort = silent.getLocalPort(); // the server check waits, so its answer can't overwrite the line yet
            TextView status = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.tvStatus);
            assertEquals("❌ Телефон не поддерживает NFC", status.getText().toString());
        }
    }

    @Test
    public void driverTapOpensHisPortal() {
        // The public endpoint is called without a session. 0BADCAFE has no answer, so its 404
        // becomes "card not found".
        answer("/api/driver/public/04A1B2C3", 200, "{\"full_name\":\"Иванов Иван\",\"client_short_name\":\"Ромашка\",\"is_blocked\":0}");
        answer("/api/mobile/log_driver_access", 200, "{\"success\":true}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(tag("04A1B2C3"));
        // Logging the access and starting the portal both finish asynchronously, so the test waits
        // for both.
        until(() -> requested("POST /api/mobile/log_driver_access") && shadowOf(main.get()).peekNextStartedActivity() != null);
        // Only the start of the posted body is checked, so further fields may follow.
        assertTrue(requested("{\"rfid_hex\":\"04A1B2C3\",\"driver_name\":\"Иванов Иван\",\"client_name\":\"Ромашка\""));
        Intent portal = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DriverPortalActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("04A1B2C3 Иванов Иван Ромашка 0", portal.getStringExtra("rfid_hex") + " " + portal.getStringExtra("driver_name")
                + " " + portal.getStringExtra("company") + " " + portal.getIntExtra("is_blocked", -1));

        main.newIntent(tag("0BADCAFE"));
        untilShows(main.get().findViewById(R.id.tvStatus), "❌ Карта не найдена в системе");
    }

    @Test
    public void adminLoginIsRememberedUntilLogout() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent read = loginAsAdmin(main);
        assertEquals(ReadCardActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("session=s1", read.getStringExtra("session_cookie"));
        assertTrue(requested("{\"username\":\"admin\",\"password\":\"secret\""));
        // The saved password must not contain the plain text. FakeKeyStore supplies the key used
        // to encrypt it.
        assertFalse(prefs().getString("password", "").contains("secret")); // kept encrypted

        // the next start logs in by itself, so the menu opens the screen straight away
        ShadowToast.reset();
        // Cleared so that the login matched below can only come from the new activity reading the
        // saved credentials.
        requests.clear();
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        until(() -> "Вход выполнен".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requested("{\"username\":\"admin\",\"password\":\"secret\""));
        // Item 1 now opens AssignRfidActivity straight away, with no login dialog.
        menu(next, 1);
        assertEquals(AssignRfidActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        // Item 5 logs out and deletes the saved password from the preferences.
        menu(next, 5);
        assertEquals("🚪 Вы вышли из режима администрирования", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void loginRefusals() {
        // An HTTP 200 whose body says success false counts as wrong credentials, and nothing is
        // saved.
        answer("/api/login", 200, "{\"success\":false}");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        menu(main, 1);
        login("admin", "wrong");
        until(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().contains("username"));

        menu(main, 0);
        // Empty fields are refused before any request is made, so the toast is already there
        // without waiting.
        login("", "");
        assertEquals("Введите логин и пароль", ShadowToast.getTextOfLatestToast());

        // Item 3 is refused with the super-admin message even though nobody is logged in.
        menu(main, 3);
        assertEquals("Доступно только супер-администраторам", ShadowToast.getTextOfLatestToast());

        // a doctor is refused the admins' screens after his login, and again once logged in
        answers.put("/api/login", new String[]{"200", "{\"success\":true,\"user\":{\"role\":\"doctor\"}}", "session=s2"});
        menu(main, 1);
        login("doc", "doc1");
        until(() -> "Доступно только администраторам".equals(ShadowToast.getTextOfLatestToast()));
        for (int item : new int[]{1, 4}) {
            ShadowToast.reset();
            menu(main, item);
            assertEquals("Доступно только администраторам", ShadowToast.getTextOfLatestToast());
        }
        // None of the refusals started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void journalListsTheActionsNewestFirst() {
        // Every action post fails, so each entry is kept locally with the [OFFLINE] prefix and can
        // be read from the preferences.
        drop("/api/mobile/log_action");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        until(() -> journal().contains("[OFFLINE] ПРИЛОЖЕНИЕ ЗАПУЩЕНО"));
        loginAsAdmin(main);
        until(() -> journal().contains("[OFFLINE] ОТКРЫТИЕ")); // the last post has failed too

        menu(main, 6);
        String shown = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // All three indexes must exist and be ordered newest first: the authorization, then the
        // login, then the app start.
        int authorized = shown.indexOf("] АВТОРИЗАЦИЯ | Пользователь: admin | Роль: admin");
        int loggedIn = shown.indexOf("] ВХОД | Пользователь: admin | Роль: admin");
        int started = shown.indexOf("] ПРИЛОЖЕНИЕ ЗАПУЩЕНО | СИСТЕМА | Версия 1.0");
        assertTrue(shown, 0 <= authorized && authorized < loggedIn && loggedIn < started);

        // The neutral button clears the journal. The newest dialog then reports that there are no
        // logs.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Логи отсутствуют", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    private SharedPreferences prefs() {
        // The same preference file names the app uses. Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("TalletorPrefs", 0);
    }

    private String journal() {
        return app.getSharedPreferences("TalletorLogs", 0).getString("action_logs", "");
    }
}
