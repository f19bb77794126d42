/*
 * Shows one driver's name, company and inspection history, looked up by an RFID hex string passed
 * in the launching intent. onCreate fills the header from intent extras, then loadDriverHistory
 * fetches a JSON array on a background thread with five-second connect and read timeouts. A parsed
 * array is passed to displayHistory on the UI thread, which gives it to the pressure chart and
 * turns each exam into a two-line list row. Empty bodies, non-200 responses and exceptions instead
 * put a single placeholder row into the list.
 */
package com.talletor.nfc;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverPortalActivity extends AppCompatActivity {

    private ListView lvHistory;
    private TextView tvDriverName, tvCompany;
    /**
     * Inserted into the history URL path exactly as received, with no encoding.
     */
    private String rfidHex;
    private String driverName;
    private String company;
    private int isBlocked;
    private String BASE_URL = "https://medcheck.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_portal);

        tvDriverName = findViewById(R.id.tvDriverName);
        tvCompany = findViewById(R.id.tvCompany);
        lvHistory = findViewById(R.id.lvHistory);

        // Получаем данные из Intent
        rfidHex = getIntent().getStringExtra("rfid_hex");
        driverName = getIntent().getStringExtra("driver_name");
        company = getIntent().getStringExtra("company");
        isBlocked = getIntent().getIntExtra("is_blocked", 0);

        tvDriverName.setText(driverName != null ? driverName : "Водитель");
        // An empty company string is treated the same as a missing one.
        tvCompany.setText(company != null && !company.isEmpty() ? company : "Компания не указана");

        // Загружаем историю осмотров
        loadDriverHistory();
    }

    private void loadDriverHistory() {
        Toast.makeText(this, "Загрузка истории...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                // No Cookie header is set, so this request carries no session.
                URL url = new URL(BASE_URL + "/api/driver/public/" + rfidHex + "/history");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    String responseStr = response.toString();
                    // Only the exact text "[]" takes this shortcut; an empty array with whitespace
                    // is parsed and then handled by the zero-length branch in displayHistory.
                    if (responseStr == null || responseStr.trim().isEmpty() || responseStr.equals("[]")) {
                        runOnUiThread(() -> {
                            ArrayList<String> emptyList = new ArrayList<>();
                            emptyList.add("Нет осмотров");
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                                android.R.layout.simple_list_item_1, emptyList);
                            lvHistory.setAdapter(adapter);
                        });
                        conn.disconnect();
                        return;
                    }

                    // Parsing happens on the worker thread, so malformed JSON ends up in the catch
                    // below and shows an error row.
                    JSONArray history = new JSONArray(responseStr);

                    runOnUiThread(() -> {
                        displayHistory(history);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Ошибка загрузки истории", Toast.LENGTH_SHORT).show();
                        ArrayList<String> emptyList = new ArrayList<>();
                        emptyList.add("Ошибка загрузки данных");
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_list_item_1, emptyList);
                        lvHistory.setAdapter(adapter);
                    });
                }

                conn.disconnect();

            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    ArrayList<String> emptyList = new ArrayList<>();
                    emptyList.add("Ошибка: " + e.getMessage());
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, emptyList);
                    lvHistory.setAdapter(adapter);
                });
            }
        }).start();
    }

    /**
     * Must run on the UI thread. The chart receives the whole array, even when it is empty. Every
     * exam field is optional and falls back to a dash placeholder, so rows always have the same
     * layout.
     */
    private void displayHistory(JSONArray history) {
        PressureChartView chartView = findViewById(R.id.pressureChart);
        chartView.setData(history);

        ArrayList<String> items = new ArrayList<>();

        if (history.length() == 0) {
            items.add("Нет осмотров");
        } else {
            for (int i = 0; i < history.length(); i++) {
                try {
                    JSONObject exam = history.getJSONObject(i);

                    // Дата и время
                    String date = "Дата не указана";
                    // A preformatted time is used first and the raw exam_time only when it is
                    // missing; otherwise a fixed placeholder is shown.
                    if (exam.has("exam_time_formatted") && !exam.isNull("exam_time_formatted")) {
                        date = exam.getString("exam_time_formatted");
                    } else if (exam.has("exam_time") && !exam.isNull("exam_time")) {
                        date = exam.getString("exam_time");
                    }

                    // Статус
                    String status = "";
                    if (exam.has("status") && !exam.isNull("status")) {
                        status = exam.getString("status");
                    }
                    String statusText;
                    // Any status other than accepted or rejected, including a missing one, is
                    // shown as pending.
                    if (status.equals("accepted")) {
                        statusText = "✅ ДОПУЩЕН";
                    } else if (status.equals("rejected")) {
                        statusText = "❌ НЕ ДОПУЩЕН";
                    } else {
                        statusText = "⏳ В ОЖИДАНИИ";
                    }

                    // Температура
                    String temp = "—";
                    if (exam.has("temperature") && !exam.isNull("temperature")) {
                        Object tempObj = exam.get("temperature");
                        if (tempObj instanceof Number) {
                            // Locale.US keeps a decimal point whatever the device locale, e.g.
                            // 36.64 gives "36.6"; values that are not numbers are shown as
                            // received.
                            temp = String.format(Locale.US, "%.1f", ((Number) tempObj).doubleValue());
                        } else {
                            temp = tempObj.toString();
                        }
                    }

                    // Алкоголь
                    String alcohol = "—";
                    if (exam.has("alcohol") && !exam.isNull("alcohol")) {
                        Object alcObj = exam.get("alcohol");
                        if (alcObj instanceof Number) {
                            alcohol = String.format(Locale.US, "%.2f", ((Number) alcObj).doubleValue());
                        } else {
                            alcohol = alcObj.toString();
                        }
                    }

                    // Давление (из полей systolic и diastolic)
                    String pressure = "—/—";
                    // Both readings must be present, numeric and positive, e.g. 120 and 80 give
                    // "120/80", while 120 with 0, or a string value, keeps "—/—".
                    if (exam.has("systolic") && !exam.isNull("systolic") &&
                        exam.has("diastolic") && !exam.isNull("diastolic")) {
                        Object sysObj = exam.get("systolic");
                        Object diaObj = exam.get("diastolic");
                        int systolic = 0;
                        int diastolic = 0;
                        if (sysObj instanceof Number) systolic = ((Number) sysObj).intValue();
                        if (diaObj instanceof Number) diastolic = ((Number) diaObj).intValue();
                        if (systolic > 0 && diastolic > 0) {
                            pressure = systolic + "/" + diastolic;
                        }
                    }

                    // Пульс
                    String pulse = "—";
                    if (exam.has("pulse") && !exam.isNull("pulse")) {
                        Object pulseObj = exam.get("pulse");
                        if (pulseObj instanceof Number) {
                            // intValue truncates, so 72.9 shows as "72".
                            pulse = String.valueOf(((Number) pulseObj).intValue());
                        } else {
                            pulse = pulseObj.toString();
                        }
                    }

                    // The single newline separates the date and status header from the
                    // measurements, and the adapter below splits rows at it.
                    String item = String.format(Locale.getDefault(),
                        "%s | %s\n🌡️ %s°C | 🍺 %s‰ | ❤️ %s | 💓 %s",
                        date, statusText, temp, alcohol, pressure, pulse);

                    items.add(item);

                } catch (Exception e) {
                    // A failed exam still adds a row, so the list keeps one row per array element.
                    items.add("❌ Ошибка отображения осмотра");
                    e.printStackTrace();
                }
            }
        }

        // Используем кастомный адаптер с разными размерами текста
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // With text1 given as the field id, the base class puts the whole string into
                // text1; both lines are then overwritten below.
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);

                String item = getItem(position);
                if (item != null && item.contains("\n")) {
                    // A limit of 2 splits only at the first newline, so any later line breaks stay
                    // in the second line.
                    String[] parts = item.split("\n", 2);
                    text1.setText(parts[0]);
                    text2.setText(parts[1]);
                    text2.setTextSize(12);
                    text2.setTextColor(0xFF666666);
                } else {
                    text1.setText(item);
                    // Placeholder rows have no newline; clearing text2 stops a recycled view from
                    // showing an earlier row's measurements.
                    text2.setText("");
                }

                // Размер текста первой строки
                text1.setTextSize(14);

                return view;
            }
        };

        lvHistory.setAdapter(adapter);
    }
}
