/*
 * Drives AssignRfidActivity through one scenario against the stubbed portal. The steps are a tap
 * with no pending task, a task that appears on a later poll, a binding the server refuses, and one
 * it accepts. Each step sets the portal's answer first, then taps a card and waits for the screen
 * text.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AssignRfidActivityTest extends PortalTest {

    @Test
    public void bindsANewCardToTheTasksDriver() {
        // The first poll reports no task, so the first tap must be refused on the device with a
        // toast.
        answer("/api/mobile/pending_task", 200, "{\"has_task\":false}");
        ActivityController<AssignRfidActivity> assign = Robolectric.buildActivity(AssignRfidActivity.class,
                new Intent(app, AssignRfidActivity.class).putExtra("session_cookie", "session=s1")).setup();
        TextView status = assign.get().findViewById(R.id.tvStatus);
        // The recorded request reads "METHOD path?query cookie body". Here "null" is the absent
        // query, and the match proves the cookie from the intent is sent.
        until(() -> requested("GET /api/mobile/pending_task?null session=s1"));
        // newIntent hands over a tag intent the way the system delivers one to the activity in
        // front.
        assign.newIntent(tag("0C0FFEE0"));
        assertEquals("Нет активной задачи", ShadowToast.getTextOfLatestToast());

        // the next poll, 2 s later, finds the web admin's task
        answer("/api/mobile/pending_task", 200, "{\"has_task\":true,\"task\":{\"driver_rfid\":\"04A1B2C3\",\"driver_name\":\"Иванов Иван\"}}");
        untilShows(assign.get().findViewById(R.id.tvDriverInfo), "Водитель: Иванов Иван");
        // A 409 with an error field. The status line must show the server's own error text.
        answer("/api/mobile/assign_rfid", 409, "{\"success\":false,\"error\":\"Карта уже у другого водителя\"}");
        assign.newIntent(tag("0BADCAFE"));
        untilShows(status, "❌ Ошибка: Карта уже у другого водителя");

        answer("/api/mobile/assign_rfid", 200, "{\"success\":true}");
        assign.newIntent(tag("0C0FFEE0"));
        untilShows(status, "✅ Карта успешно привязана!");
        // The posted body pairs the task driver's card with the uid just tapped.
        assertTrue(requested("{\"driver_rfid\":\"04A1B2C3\",\"new_rfid\":\"0C0FFEE0\"}"));
        // After a successful binding the activity finishes itself, which happens asynchronously.
        until(() -> assign.get().isFinishing());
    }
}
