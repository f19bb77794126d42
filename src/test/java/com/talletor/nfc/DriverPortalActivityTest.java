/*
 * Checks DriverPortalActivity's header, the history rows it builds from the public history
 * endpoint, the pressure chart's bars and their touch toast, and the rows shown for no exams and
 * for a failed load. open starts the screen with the extras that MainActivity passes. loaded waits
 * until the background request has filled the list.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DriverPortalActivityTest extends PortalTest {

    private DriverPortalActivity open(String rfid) {
        Intent intent = new Intent(app, DriverPortalActivity.class).putExtra("rfid_hex", rfid)
                .putExtra("driver_name", "Иванов Иван").putExtra("company", "Ромашка").putExtra("is_blocked", 0);
        return Robolectric.buildActivity(DriverPortalActivity.class, intent).setup().get();
    }

    private static ListView loaded(DriverPortalActivity portal) {
        ListView history = portal.findViewById(R.id.lvHistory);
        // The adapter is set only once the history answer has arrived, so its presence marks the
        // end of loading.
        until(() -> history.getAdapter() != null);
        return history;
    }

    @Test
    public void showsTheExamsAndTheirPressureChart() {
        // The three exams cover the accepted, rejected and pending states and null readings. The
        // third exam has only a raw exam_time, which its row shows as it stands.
        answer("/api/driver/public/04A1B2C3/history", 200, "["
                + "{\"exam_time_formatted\":\"16.12.2026 08:30\",\"status\":\"accepted\",\"temperature\":36.6,\"alcohol\":0,\"systolic\":120,\"diastolic\":80,\"pulse\":72},"
                + "{\"exam_time_formatted\":\"15.12.2026 08:10\",\"status\":\"rejected\",\"temperature\":37.4,\"alcohol\":0.12,\"systolic\":null,\"diastolic\":null,\"pulse\":90},"
                + "{\"exam_time\":\"2026-12-14 07:55:00\",\"status\":\"pending\",\"temperature\":null,\"alcohol\":null,\"systolic\":135,\"diastolic\":88,\"pulse\":null}]");
        DriverPortalActivity portal = open("04A1B2C3");
        assertEquals("Иванов Иван Ромашка", ((TextView) portal.findViewById(R.id.tvDriverName)).getText() + " "
                + ((TextView) portal.findViewById(R.id.tvCompany)).getText());
        ListView history = loaded(portal);
        // Alcohol is printed with two decimals. Each null reading in the rows below prints as a
        // dash.
        assertEquals("16.12.2026 08:30 | ✅ ДОПУЩЕН\n🌡️ 36.6°C | 🍺 0.00‰ | ❤️ 120/80 | 💓 72", history.getAdapter().getItem(0));
        assertEquals("15.12.2026 08:10 | ❌ НЕ ДОПУЩЕН\n🌡️ 37.4°C | 🍺 0.12‰ | ❤️ —/— | 💓 90", history.getAdapter().getItem(1));
        assertEquals("2026-12-14 07:55:00 | ⏳ В ОЖИДАНИИ\n🌡️ —°C | 🍺 —‰ | ❤️ 135/88 | 💓 —", history.getAdapter().getItem(2));

        // the chart keeps the two measured exams, so its second bar is the third exam
        PressureChartView chart = portal.findViewById(R.id.pressureChart);
        // The width test waits for layout. An expected 2 * 45 + 70 = 160 px counts 45 px per bar
        // plus a fixed 70, so it also proves that only the two exams with pressure are drawn.
        until(() -> chart.getWidth() == 2 * 45 + 70);
        // The touch at x = 50 + 45 + 20 = 115 lies 20 px into the second 45 px slot, counted from
        // 50.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50 + 45 + 20, 100, 0));
        assertEquals("📅 2026-12-14 07:55:00  |  ❤️ 135/88", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noExamsAndServerErrorsSaySo() {
        // An empty array yields a single placeholder row. A 500 with an empty body yields a single
        // error row.
        answer("/api/driver/public/04A1B2C3/history", 200, "[]");
        assertEquals("Нет осмотров", loaded(open("04A1B2C3")).getAdapter().getItem(0));
        answer("/api/driver/public/04A1B2C3/history", 500, "");
        assertEquals("Ошибка загрузки данных", loaded(open("04A1B2C3")).getAdapter().getItem(0));
    }
}
