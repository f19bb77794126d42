/*
 * Reads an NFC card's ID while this screen is in the foreground, looks up the matching driver on a
 * server over HTTP and shows the result. onCreate stores the session cookie passed in the launch
 * intent and builds a PendingIntent that routes tag intents back to this same activity, while
 * onResume and onPause switch foreground dispatch on and off around visibility. onNewIntent takes
 * the tag, turns its ID into hex and hands it to getDriverInfo, which does a GET on a worker
 * thread and posts its view updates back with runOnUiThread. The views, cookie and logger set in
 * onCreate are shared with that worker thread.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadCardActivity extends AppCompatActivity {
    private TextView tvStatus, tvResult;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Taken from the "session_cookie" extra; stays null when the extra is absent, and then
     * requests go out with no Cookie header.
     */
    private String sessionCookie = null;
    /**
     * The lookup URL is this root plus "/api/driver/" plus the hex ID.
     */
    private String BASE_URL = "https://fleet-server.example";
    private LoggerHelper logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_card);

        tvStatus = findViewById(R.id.tvStatus);
        tvResult = findViewById(R.id.tvResult);

        sessionCookie = getIntent().getStringExtra("session_cookie");
        logger = new LoggerHelper(this);

        logger.logSystem("ОТКРЫТО", "ReadCardActivity");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no adapter, pendingIntent stays null and onResume and onPause skip dispatch because
        // they test nfcAdapter, so the screen only shows this message.
        if (nfcAdapter == null) {
            tvStatus.setText("❌ Телефон не поддерживает NFC");
            return;
        }

        // Targeting this class with SINGLE_TOP makes a scanned tag arrive through onNewIntent on
        // the running instance instead of starting a new one.
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the NFC system add the tag extras when it fires the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

        tvStatus.setText("📇 Режим чтения карты\nПоднесите карту водителя");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] filters = new IntentFilter[]{filter};
            // Each inner array is one alternative, so a tag matches if it supports every tech in
            // any one row, which here means any tag with NfcA, MIFARE Classic or MIFARE
            // Ultralight.
            String[][] techLists = new String[][]{
                    new String[]{NfcA.class.getName()},
                    new String[]{MifareClassic.class.getName()},
                    new String[]{MifareUltralight.class.getName()}
            };
            // Dispatch may only be enabled while resumed, which is why it is paired with the
            // disable call in onPause.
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
        // Intents with any other action are ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String uid = bytesToHex(tag.getId());
                getDriverInfo(uid);
            }
        }
    }

    private void getDriverInfo(final String uid) {
        tvStatus.setText("⏳ Поиск информации...");

        // Network I/O cannot run on the main thread; each scan starts its own thread, so
        // overlapping scans can finish in any order and the last one to finish sets the views.
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/driver/" + uid);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                if (sessionCookie != null) {
                    conn.setRequestProperty("Cookie", sessionCookie);
                }

                // This call sends the request; an I/O failure here jumps to the outer catch.
                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before parsing.
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    String responseStr = response.toString();

                    // A blank 200 body gets its own message, separate from the JSON format error
                    // below.
                    if (responseStr == null || responseStr.trim().isEmpty()) {
                        runOnUiThread(() -> {
                            tvStatus.setText("❌ Пустой ответ от сервера");
                            tvResult.setText("Ошибка: сервер вернул пустой ответ");
                        });
                        conn.disconnect();
                        return;
                    }

                    try {
                        JSONObject driver = new JSONObject(responseStr);

                        // This placeholder is used only for the log entry; the display below uses
                        // its own fallback.
                        String driverName = driver.optString("full_name", "Неизвестно");

                        logger.log("ПРОЧТЕНИЕ КАРТЫ", driverName, "RFID: " + uid);

                        runOnUiThread(() -> {
                            StringBuilder info = new StringBuilder();
                            info.append("📇 ИНФОРМАЦИЯ О ВОДИТЕЛЕ\n\n");
                            info.append("RFID: ").append(uid).append("\n\n");
                            info.append("ФИО: ").append(driver.optString("full_name", "—")).append("\n");
                            info.append("Табельный номер: ").append(driver.optString("tab_number", "—")).append("\n");
                            info.append("Телефон: ").append(driver.optString("phone", "—")).append("\n");
                            info.append("Компания: ").append(driver.optString("client_short_name", "—")).append("\n");

                            // Only a value of 1 counts as blocked; a missing key falls back to 0
                            // and any other number shows as active.
                            int is_blocked = driver.optInt("is_blocked", 0);
                            if (is_blocked == 1) {
                                info.append("\n⚠️ СТАТУС: ЗАБЛОКИРОВАН\n");
                                // The reason line is added only when the key is present.
                                if (driver.has("unblock_comment")) {
                                    info.append("Причина: ").append(driver.optString("unblock_comment", ""));
                                }
                            } else {
                                info.append("\n✅ СТАТУС: АКТИВЕН");
                            }

                            tvResult.setText(info.toString());
                            tvStatus.setText("✅ Карта прочитана");
                        });

                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            tvStatus.setText("❌ Ошибка формата данных");
                            tvResult.setText("Ошибка: сервер вернул некорректные данные");
                        });
                    }

                } else if (responseCode == 404) {
                    // A 404 means the server has no record for this ID, and the ID is shown so it
                    // can be registered.
                    runOnUiThread(() -> {
                        tvStatus.setText("⚠️ КАРТА НЕ ЗАРЕГИСТРИРОВАНА");
                        tvResult.setText("📇 RFID карты: " + uid + "\n\n❌ Карта не найдена в базе данных.\n\nДля регистрации обратитесь к администратору.");
                    });
                } else {
                    runOnUiThread(() -> {
                        tvStatus.setText("❌ Ошибка " + responseCode);
                        tvResult.setText("Карта не найдена или ошибка сервера\nRFID: " + uid);
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                // Covers URL, connection and read failures; if the exception has no message,
                // string concatenation prints "null".
                runOnUiThread(() -> {
                    tvStatus.setText("❌ Ошибка: " + e.getMessage());
                    tvResult.setText("Ошибка подключения: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Each byte becomes two uppercase hex digits in tag ID order, treated as unsigned; for example
     * bytes 0x04 and (byte) 0xA1 give "04A1".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
