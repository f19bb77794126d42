/*
 * Taps three cards on ReadCardActivity: an active driver with a full record, a blocked driver
 * whose reason is shown, and an unknown uid that the portal answers with a 404.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReadCardActivityTest extends PortalTest {

    @Test
    public void tapShowsTheDriversRecord() {
        answer("/api/driver/04A1B2C3", 200, "{\"full_name\":\"Иванов Иван\",\"tab_number\":\"017\",\"phone\":\"+79001234567\","
                + "\"client_short_name\":\"Ромашка\",\"is_blocked\":0}");
        // The blocked driver's record lacks the tab number, the phone and the company, and it
        // carries an unblock reason.
        answer("/api/driver/0B10C4ED", 200, "{\"full_name\":\"Петров Пётр\",\"is_blocked\":1,\"unblock_comment\":\"Просрочен осмотр\"}");
        ActivityController<ReadCardActivity> read = Robolectric.buildActivity(ReadCardActivity.class,
                new Intent(app, ReadCardActivity.class).putExtra("session_cookie", "session=s1")).setup();
        TextView result = read.get().findViewById(R.id.tvResult);
        read.newIntent(tag("04A1B2C3"));
        untilShows(result, "ФИО: Иванов Иван\nТабельный номер: 017\nТелефон: +79001234567\nКомпания: Ромашка\n\n✅ СТАТУС: АКТИВЕН");
        // The admin endpoint receives the session cookie that the intent carried.
        assertTrue(requested("GET /api/driver/04A1B2C3?null session=s1"));

        read.newIntent(tag("0B10C4ED"));
        untilShows(result, "⚠️ СТАТУС: ЗАБЛОКИРОВАН\nПричина: Просрочен осмотр");
        read.newIntent(tag("DEADBEEF"));
        // An unregistered card is reported on the status line, not in the result text.
        untilShows(read.get().findViewById(R.id.tvStatus), "⚠️ КАРТА НЕ ЗАРЕГИСТРИРОВАНА");
    }
}
