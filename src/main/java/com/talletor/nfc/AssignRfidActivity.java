/*
 * Lets an operator bind a newly scanned NFC tag to a driver picked on the server side. On creation
 * it takes a session cookie from the launching intent and, if the device has NFC, polls the server
 * every two seconds on background threads for a pending task. When a task names a driver, polling
 * stops and the screen asks for a new card. Foreground dispatch, active between onResume and
 * onPause, delivers tag discoveries to onNewIntent, which hex-encodes the tag UID and POSTs it
 * with the driver identifier. The pending driver fields are written by the polling thread and read
 * on the UI and upload threads.
 */
package com.talletor.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignRfidActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private TextView tvStatus, tvDriverInfo;
    /**
     * Copied from the "session_cookie" extra; when null, both requests go out without a Cookie
     * header.
     */
    private String sessionCookie = null;
    /**
     * Holds the task's driver_rfid value; while it is non-null, onNewIntent uploads scanned tags
     * instead of showing the "no task" message.
     */
    private String pendingAssignDriverId = null;
    /**
     * Falls back to a generic label when the task has no driver_name or it is null.
     */
    private String pendingAssignDriverName = null;
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;
    /**
     * The polling runnable checks this before each request and reschedule; it is cleared on the UI
     * thread once a task with a driver id arrives.
     */
    private boolean isWaitingForTask = true;
    private LoggerHelper logger;

    private String BASE_URL = "https://medcheck.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_rfid);

        tvStatus = findViewById(R.id.tvStatus);
        tvDriverInfo = findViewById(R.id.tvDriverInfo);
        sessionCookie = getIntent().getStringExtra("session_cookie");

        logger = new LoggerHelper(this);
        logger.logSystem("ОТКРЫТО", "AssignRfidActivity");

        // Настройка NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Returning here skips creating pendingIntent and starting the poll, so the screen keeps
        // the error text and onResume and onPause do nothing because of their null checks.
        if (nfcAdapter == null) {
            tvStatus.setText("❌ Телефон не поддерживает NFC");
            return;
        }

        // SINGLE_TOP makes tag intents reach this running instance through onNewIntent rather than
        // stacking a new copy of the activity.
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent must be mutable so the system can add the tag extras when it fires.
        pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_MUTABLE);

        // Начинаем ожидание команды из админки
        startWaitingForAssignment();
    }

    private void startWaitingForAssignment() {
        tvStatus.setText("⏳ Ожидание команды из админки...");
        tvDriverInfo.setText("Нажмите в админке 'Выдать новую карту' для водителя");
        startPollingForTask();
    }

    private void startPollingForTask() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (isWaitingForTask) {
                    checkPendingTask();
                    // Rescheduling right after starting a request means a new request thread is
                    // launched every 2000 ms, whether or not the previous one has finished.
                    pollingHandler.postDelayed(this, 2000);
                }
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Expects a body such as {"has_task":true,"task":{"driver_rfid":...,"driver_name":...}}. A
     * non-200 status, an empty body, a false or missing has_task, or a null task change nothing,
     * so the next tick simply asks again; every exception is discarded.
     */
    private void checkPendingTask() {
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/mobile/pending_task");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                if (sessionCookie != null) {
                    conn.setRequestProperty("Cookie", sessionCookie);
                }

                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    String responseStr = response.toString();
                    if (responseStr == null || responseStr.trim().isEmpty()) {
                        conn.disconnect();
                        return;
                    }
                    JSONObject json = new JSONObject(responseStr);

                    boolean hasTask = json.has("has_task") && json.getBoolean("has_task");

                    if (hasTask && json.has("task") && !json.isNull("task")) {
                        JSONObject task = json.getJSONObject("task");

                        pendingAssignDriverId = (task.has("driver_rfid") && !task.isNull("driver_rfid"))
                                ? task.getString("driver_rfid") : null;
                        pendingAssignDriverName = (task.has("driver_name") && !task.isNull("driver_name"))
                                ? task.getString("driver_name") : "водитель";

                        // A task without driver_rfid still overwrites the name, but polling
                        // continues until a task carries an id.
                        if (pendingAssignDriverId != null) {
                            runOnUiThread(() -> {
                                isWaitingForTask = false;
                                // Clearing the flag stops a tick that is already running;
                                // removeCallbacks also drops the tick that is already queued.
                                pollingHandler.removeCallbacks(pollingRunnable);
                                tvStatus.setText("🔗 РЕЖИМ ПРИВЯЗКИ КАРТЫ\nПоднесите НОВУЮ карту");
                                tvDriverInfo.setText("Водитель: " + pendingAssignDriverName);
                                Toast.makeText(this, "Привязка карты для " + pendingAssignDriverName, Toast.LENGTH_LONG).show();
                            });
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            // A tag matches if it supports every technology in any one inner array, so NfcA,
            // MIFARE Classic or MIFARE Ultralight tags are each enough on their own.
            String[][] techLists = new String[][]{
                new String[]{NfcA.class.getName()},
                new String[]{MifareClassic.class.getName()},
                new String[]{MifareUltralight.class.getName()}
            };
            IntentFilter[] filters = new IntentFilter[]{filter};
            // Dispatch may only be enabled while the activity is resumed, which is why onPause
            // disables it.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String uid = bytesToHex(tag.getId());

                // A tag scanned before any task has arrived is ignored, apart from the status
                // message.
                if (pendingAssignDriverId != null) {
                    assignNewRfidToDriver(uid);
                } else {
                    tvStatus.setText("❌ Нет активной задачи.\nСначала создайте задачу в админке");
                    Toast.makeText(this, "Нет активной задачи", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends {"driver_rfid": pending driver id, "new_rfid": scanned UID}. The bind counts as
     * successful only when the reply has "success": true; otherwise the reply's "error" text, or a
     * generic message, is shown. Network and parse failures are reported in the status line.
     */
    private void assignNewRfidToDriver(String newRfidHex) {
        tvStatus.setText("⏳ Отправка на сервер...");

        new Thread(() -> {
            try {
                String assignUrl = BASE_URL + "/api/mobile/assign_rfid";

                URL url = new URL(assignUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (sessionCookie != null) {
                    conn.setRequestProperty("Cookie", sessionCookie);
                }
                conn.setDoOutput(true);

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("driver_rfid", pendingAssignDriverId);
                jsonBody.put("new_rfid", newRfidHex);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonBody.toString().getBytes());
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                // On a non-200 status the body is read from the error stream, so a JSON error
                // message from the server can still be parsed and shown.
                InputStream stream = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(reader);
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                String responseStr = response.toString();

                if (responseStr == null || responseStr.trim().isEmpty()) {
                    runOnUiThread(() -> tvStatus.setText("❌ Пустой ответ от сервера"));
                    conn.disconnect();
                    return;
                }

                JSONObject result = new JSONObject(responseStr);
                boolean success = result.has("success") && result.getBoolean("success");

                if (success) {
                    // Logging happens on the worker thread and only after a confirmed success.
                    logger.log("ПРИВЯЗКА КАРТЫ", pendingAssignDriverName, "Новый RFID: " + newRfidHex);
                }

                runOnUiThread(() -> {
                    if (success) {
                        tvStatus.setText("✅ Карта успешно привязана!\n" + pendingAssignDriverName);
                        tvDriverInfo.setText("Новый RFID: " + newRfidHex);
                        Toast.makeText(this, "Карта привязана!", Toast.LENGTH_LONG).show();

                        // The two-second delay leaves the confirmation visible before the activity
                        // closes.
                        new Handler().postDelayed(() -> {
                            finish();
                        }, 2000);
                    } else {
                        String errorMsg = result.has("error") ? result.optString("error") : "Неизвестная ошибка";
                        tvStatus.setText("❌ Ошибка: " + errorMsg);
                        Toast.makeText(this, "Ошибка привязки", Toast.LENGTH_LONG).show();
                    }
                });

                conn.disconnect();

            } catch (JSONException e) {
                runOnUiThread(() -> {
                    tvStatus.setText("❌ Ошибка формата ответа: " + e.getMessage());
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    tvStatus.setText("❌ Ошибка: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Two uppercase hex digits per byte with no separators, e.g. bytes 0x04, 0xA1, 0x3F give
     * "04A13F"; negative bytes format as their unsigned value, so (byte)0xA1 gives "A1".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued tick so the polling loop does not keep running after the activity is
        // gone.
        pollingHandler.removeCallbacks(pollingRunnable);
    }
}
