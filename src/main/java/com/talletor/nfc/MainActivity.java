/*
 * Runs a kiosk-style screen that reads an NFC tag's UID, looks the driver up on the server and
 * opens that driver's portal screen. Hidden behind a settings button is an admin menu that needs a
 * server login. The login cookie and the user's role are kept in fields and handed to the admin
 * activities through intent extras. Optional remembered credentials are stored with the password
 * encrypted by an Android Keystore AES/GCM key. On first start, saved credentials trigger a silent
 * login. Tag reading works only while the activity is in front: foreground dispatch is enabled in
 * onResume and disabled in onPause.
 */
package com.talletor.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView tvStatus;
    private String currentMode = null;
    private ImageButton btnSettings;
    /**
     * Only the name=value part of the last login's Set-Cookie header, for example "sid=abc". It
     * stays null until a login response carries a cookie, and it is passed as the "session_cookie"
     * extra to every admin activity.
     */
    private String sessionCookie = null;
    private SharedPreferences prefs;
    /**
     * Plaintext copies of the remembered credentials. Preferences hold only the encrypted
     * password. Both are reset to "" on logout or on a rejected login.
     */
    private String savedUsername = "";
    private String savedPassword = "";
    /**
     * Role string from the last successful login ("admin" and "client_admin" unlock menu items).
     * It is "" when no one is logged in, so every role check fails then.
     */
    private String currentUserRole = "";
    private NfcAdapter nfcAdapter;
    /**
     * Built only when the device has an NFC adapter. onResume uses it only behind the same null
     * check.
     */
    private PendingIntent pendingIntent;
    /**
     * Set to true only by a successful server login. It is cleared by logout or by a rejected
     * login.
     */
    private boolean isLoggedIn = false;
    /**
     * Common prefix for the login, driver lookup, access log and ping endpoints.
     */
    private String BASE_URL = "https://portal.example";
    private LoggerHelper logger;
    private View nfcPulse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before any login can start, because loginToServer and the open* methods write to
        // it.
        logger = new LoggerHelper(this);
        logger.logSystem("ПРИЛОЖЕНИЕ ЗАПУЩЕНО", "Версия 1.0");

        // Загружаем сохраненный логин и пароль
        prefs = getSharedPreferences("TalletorPrefs", MODE_PRIVATE);
        savedUsername = prefs.getString("username", "");
        // If nothing is stored, or the stored value cannot be decrypted, this yields "", which
        // later blocks the automatic login.
        savedPassword = decryptPassword(prefs.getString("password", ""));

        tvStatus = findViewById(R.id.tvStatus);
        btnSettings = findViewById(R.id.btnSettings);


        nfcPulse = findViewById(R.id.nfcPulse);
        startPulseAnimation();

        // Проверяем интернет (и WiFi, и мобильный интернет)
        if (!isNetworkAvailable()) {
            tvStatus.setText("❌ НЕТ ПОДКЛЮЧЕНИЯ К ИНТЕРНЕТУ\n\nЧто делать:\n• Включите Wi-Fi\n• Включите мобильные данные");
            tvStatus.setTextColor(0xFFF87171);
        } else {
            tvStatus.setText("🔄 Проверка связи...");
            tvStatus.setTextColor(0xFFFBBF24);
            checkInternetAndShowStatus();
        }
        btnSettings.setOnClickListener(v -> {
            // Connectivity is checked again on every tap, since it can change after startup.
            if (!isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, "Нет интернета! Админ-функции недоступны", Toast.LENGTH_LONG).show();
                return;
            }
            showAdminMenu();
        });

        // Silent re-login runs only when both remembered values are present and a network is up.
        // Otherwise the user logs in from the admin menu when needed.
        if (!savedUsername.isEmpty() && !savedPassword.isEmpty()) {
            if (isNetworkAvailable()) {
                restoreSession(savedUsername, savedPassword);
            }
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Returning here leaves pendingIntent null. onResume and onPause skip NFC work because
        // nfcAdapter is null.
        if (nfcAdapter == null) {
            tvStatus.setText("❌ Телефон не поддерживает NFC");
            return;
        }

        Intent intent = new Intent(this, getClass());
        // SINGLE_TOP makes tag intents reach onNewIntent on this instance instead of stacking a
        // new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent must be mutable so the system can add the discovered tag and its
        // extras to it.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
    }



    /**
     * Grows the pulse view from 1.0 to 1.3 around its centre while fading alpha from 0.3 to 0.8,
     * reversing forever.
     */
    private void startPulseAnimation() {
        android.view.animation.AnimationSet animSet = new android.view.animation.AnimationSet(true);

        // Масштабирование (пульсация размером)
        android.view.animation.ScaleAnimation scaleAnim = new android.view.animation.ScaleAnimation(
                1.0f, 1.3f, 1.0f, 1.3f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
        );
        // 1000 ms each way with REVERSE, so one full grow-and-shrink cycle takes 2 seconds. The
        // scale and alpha cycles stay in step because they share the duration.
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatMode(android.view.animation.Animation.REVERSE);
        scaleAnim.setRepeatCount(android.view.animation.Animation.INFINITE);

        // Альфа (пульсация прозрачностью)
        android.view.animation.AlphaAnimation alphaAnim = new android.view.animation.AlphaAnimation(0.3f, 0.8f);
        alphaAnim.setDuration(1000);
        alphaAnim.setRepeatMode(android.view.animation.Animation.REVERSE);
        alphaAnim.setRepeatCount(android.view.animation.Animation.INFINITE);

        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(alphaAnim);

        nfcPulse.startAnimation(animSet);
    }



    // ========== АДМИН МЕНЮ ==========
    private void showAdminMenu() {
        // The array index is the `which` value handled below: 0 card info, 1 assign card, 2 admin
        // stats, 3 driver stats, 4 WiFi QR, 5 logout, 6 action log.
        String[] options = {
                "📇 Информация по карте",
                "🔗 Привязать карту",
                "📊 Статистика админов",
                "🚛 Статистика водителей",
                "📶 WiFi QR-код",
                "🚪 Выйти",
                "📋 Журнал действий"
        };

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("🔧 Администрирование")
                .setItems(options, (dialog, which) -> {
                    // Items 0, 1 and 4 ask for a login first and pass an action string, so
                    // loginToServer can continue to the chosen screen afterwards.
                    if (which == 0) {
                        if (!isLoggedIn) {
                            showLoginDialog("read");
                        } else {
                            openReadCardActivity();
                        }
                    } else if (which == 1) {
                        if (!isLoggedIn) {
                            showLoginDialog("assign");
                        } else if (!currentUserRole.equals("admin") && !currentUserRole.equals("client_admin")) {
                            Toast.makeText(this, "Доступно только администраторам", Toast.LENGTH_LONG).show();
                        } else {
                            openAssignRfidActivity();
                        }
                    } else if (which == 2) {
                        // Items 2 and 3 check only the role. Without a login the role is "", so
                        // they show the refusal toast instead of a login dialog.
                        if (!currentUserRole.equals("admin")) {
                            Toast.makeText(this, "Доступно только супер-администраторам", Toast.LENGTH_LONG).show();
                            return;
                        }
                        openAccessStatisticsActivity();
                    } else if (which == 3) {
                        if (!currentUserRole.equals("admin")) {
                            Toast.makeText(this, "Доступно только супер-администраторам", Toast.LENGTH_LONG).show();
                            return;
                        }
                        openDriverStatsActivity();
                    } else if (which == 4) {
                        if (!isLoggedIn) {
                            showLoginDialog("wifi_qr");
                        } else if (!currentUserRole.equals("admin") && !currentUserRole.equals("client_admin")) {
                            Toast.makeText(this, "Доступно только администраторам", Toast.LENGTH_LONG).show();
                        } else {
                            openWifiQrActivity();
                        }
                    } else if (which == 5) {
                        logoutFromAdmin();
                    } else if (which == 6) {
                        showLogsDialog();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Passes both the cookie and the role, the same as the admin statistics and WiFi QR screens.
     */
    private void openDriverStatsActivity() {
        Intent intent = new Intent(this, DriverStatsActivity.class);
        intent.putExtra("session_cookie", sessionCookie);
        intent.putExtra("user_role", currentUserRole);
        startActivity(intent);
    }

    private void openAccessStatisticsActivity() {
        logger.log("ОТКРЫТИЕ", savedUsername, "Режим: Статистика заходов");
        Intent intent = new Intent(this, AccessStatisticsActivity.class);
        intent.putExtra("session_cookie", sessionCookie);
        intent.putExtra("user_role", currentUserRole);
        startActivity(intent);
    }

    private void openWifiQrActivity() {
        logger.log("ОТКРЫТИЕ", savedUsername, "Режим: WiFi QR генератор");
        Intent intent = new Intent(this, WifiQrActivity.class);
        intent.putExtra("session_cookie", sessionCookie);
        intent.putExtra("user_role", currentUserRole);
        startActivity(intent);
    }
    // ========== ВЫХОД ИЗ СИСТЕМЫ ==========
    private void logoutFromAdmin() {
        // Resets the in-memory session, wipes every preference key (the stored credentials
        // included), and then reruns the status check so the screen shows its normal state again.
        logger.log("ВЫХОД ИЗ АДМИНКИ", savedUsername, "Сессия завершена");
        // Сбрасываем сессию
        isLoggedIn = false;
        sessionCookie = null;
        currentUserRole = "";
        currentMode = null;

        // Удаляем сохраненные данные (чтобы при следующем входе нужно было вводить логин/пароль)
        SharedPreferences prefs = getSharedPreferences("TalletorPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        // Сбрасываем локальные переменные
        savedUsername = "";
        savedPassword = "";

        Toast.makeText(this, "🚪 Вы вышли из режима администрирования", Toast.LENGTH_LONG).show();

        // Обновляем статус
        checkInternetAndShowStatus();
    }

    /**
     * Only the cookie is passed here. The read and assign screens get no role extra.
     */
    private void openReadCardActivity() {
        logger.log("ОТКРЫТИЕ", savedUsername, "Режим: Чтение карты");
        Intent intent = new Intent(this, ReadCardActivity.class);
        intent.putExtra("session_cookie", sessionCookie);
        startActivity(intent);
    }

    private void openAssignRfidActivity() {
        logger.log("ОТКРЫТИЕ", savedUsername, "Режим: Привязка карты");
        Intent intent = new Intent(this, AssignRfidActivity.class);
        intent.putExtra("session_cookie", sessionCookie);
        startActivity(intent);
    }

    /**
     * `action` is carried through to loginToServer as afterAction, so the requested screen opens
     * once the login succeeds.
     */
    private void showLoginDialog(String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🔐 Авторизация");

        final EditText inputLogin = new EditText(this);
        inputLogin.setHint("Логин");
        final EditText inputPassword = new EditText(this);
        inputPassword.setHint("Пароль");
        inputPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText("Запомнить меня");
        // Remember-me is on by default, so credentials are saved unless the user unticks it.
        checkBox.setChecked(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);
        layout.addView(inputLogin);
        layout.addView(inputPassword);
        layout.addView(checkBox);
        builder.setView(layout);

        builder.setPositiveButton("Войти", (dialog, which) -> {
            // Both fields are trimmed. Leading or trailing spaces in a password are dropped before
            // it is saved or sent.
            String login = inputLogin.getText().toString().trim();
            String password = inputPassword.getText().toString().trim();

            if (!login.isEmpty() && !password.isEmpty()) {
                // Credentials are saved before the server answers. A rejected login later clears
                // them again in loginToServer.
                if (checkBox.isChecked()) {
                    prefs.edit().putString("username", login).putString("password", encryptPassword(password)).apply();
                    savedUsername = login;
                    savedPassword = password;
                }
                loginToServer(login, password, action);
            } else {
                Toast.makeText(MainActivity.this, "Введите логин и пароль", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Отмена", null);
        builder.show();
    }

    // Пароль хранится зашифрованным ключом из Android Keystore, который не покидает телефон
    private String encryptPassword(String password) {
        // Produces "<Base64 IV>:<Base64 ciphertext+tag>". Base64 has no ':' so decryptPassword can
        // split on it. Any failure returns "", and an empty value is then stored.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            // The cipher picks a random IV at init, so it must be read from the cipher and kept.
            // For "abc" the ciphertext is 3 bytes plus a 16-byte GCM tag, 19 bytes, which is 28
            // Base64 characters.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses encryptPassword. An empty or malformed value has no parts[1] and throws, and so
     * does a tag mismatch. The catch turns each of these into "".
     */
    private String decryptPassword(String stored) {
        try {
            String[] parts = stored.split(":");
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the default tag size used when encrypting, which is
            // appended to the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the AES key stored under the alias "password", creating it on first use. The key
     * material stays inside AndroidKeyStore, and only handles are returned.
     */
    private Key passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password. load(null) is still required before it can
        // be queried.
        keyStore.load(null);
        if (keyStore.containsAlias("password")) {
            return keyStore.getKey("password", null);
        }
        // The key is limited to GCM with no padding, which matches the transformation used by both
        // the encrypt and decrypt methods.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("password", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * A silent login with no follow-up action. On success only the "Вход выполнен" toast appears.
     */
    private void restoreSession(String username, String password) {
        loginToServer(username, password, null);
    }

    /**
     * Posts credentials and device info as JSON on a worker thread. On success it stores the
     * cookie and role and then, on the UI thread, opens the screen named by afterAction. A
     * rejected login clears the saved credentials.
     */
    private void loginToServer(String username, String password, String afterAction) {
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/login");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonInput = new JSONObject();
                jsonInput.put("username", username);
                jsonInput.put("password", password);
                jsonInput.put("device_model", Build.MODEL);
                jsonInput.put("android_version", Build.VERSION.RELEASE);

                // The body is sent before any response header is read. Reading Set-Cookie then
                // makes the request complete.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonInput.toString().getBytes());
                    os.flush();
                }

                // getHeaderField returns the last Set-Cookie value when there are several.
                // Splitting at ';' drops attributes such as Path or HttpOnly.
                String cookieHeader = conn.getHeaderField("Set-Cookie");
                if (cookieHeader != null) {
                    sessionCookie = cookieHeader.split(";")[0];
                }

                // For an HTTP error status getInputStream throws IOException. That lands in the
                // generic catch, and the saved credentials are kept.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                JSONObject json = new JSONObject(response.toString());
                // A missing or false "success" counts as a rejected login.
                if (json.has("success") && json.getBoolean("success")) {
                    isLoggedIn = true;

                    if (json.has("user") && !json.isNull("user")) {
                        JSONObject user = json.getJSONObject("user");
                        // A success response without a "user" object leaves the role from before,
                        // which is "" unless an earlier login set it.
                        currentUserRole = user.has("role") ? user.getString("role") : "";
                        String clientName = user.has("client_name") ? user.getString("client_name") : "";

                        // Проверяем, инициализирован ли logger
                        if (logger != null) {
                            // Login events reach the log only when the response includes the user
                            // object.
                            logger.setCurrentUser(username, currentUserRole, clientName, null);
                            logger.logLogin(username, currentUserRole, clientName);
                            logger.log("АВТОРИЗАЦИЯ", username, "Роль: " + currentUserRole);
                        }
                    }

                    // The role is re-checked here because it becomes known only from this
                    // response. For example, "assign" chosen by a logged-out "client_admin" opens
                    // AssignRfidActivity after login.
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Вход выполнен", Toast.LENGTH_SHORT).show();
                        if (afterAction != null) {
                            if (afterAction.equals("read")) {
                                openReadCardActivity();
                            } else if (afterAction.equals("assign")) {
                                if (!currentUserRole.equals("admin") && !currentUserRole.equals("client_admin")) {
                                    Toast.makeText(MainActivity.this, "Доступно только администраторам", Toast.LENGTH_LONG).show();
                                } else {
                                    openAssignRfidActivity();
                                }
                            } else if (afterAction.equals("wifi_qr")) {
                                if (!currentUserRole.equals("admin") && !currentUserRole.equals("client_admin")) {
                                    Toast.makeText(MainActivity.this, "Доступно только администраторам", Toast.LENGTH_LONG).show();
                                } else {
                                    openWifiQrActivity();
                                }
                            }
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Неверный логин или пароль", Toast.LENGTH_LONG).show();
                        // Wipes all preferences, so a wrong password also stops any future
                        // automatic login.
                        prefs.edit().clear().apply();
                        savedUsername = "";
                        savedPassword = "";
                        isLoggedIn = false;
                    });
                }
                conn.disconnect();
            } catch (JSONException e) {
                // Raised when the body is not valid JSON or "success" is not a boolean.
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Ошибка ответа сервера", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Enables foreground dispatch each time the activity returns to the front, so tags come to
        // this activity instead of other apps. onPause must undo it.
        super.onResume();
        if (nfcAdapter != null) {
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] filters = new IntentFilter[]{tech};
            // Each inner array holds one tech, so a tag matches if it supports any one of NfcA,
            // MifareClassic or MifareUltralight.
            String[][] techList = new String[][]{
                    new String[]{NfcA.class.getName()},
                    new String[]{MifareClassic.class.getName()},
                    new String[]{MifareUltralight.class.getName()}
            };
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techList);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch must be disabled before the activity leaves the foreground. That is why it
            // is paired with onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest tag intent rather than the launch intent.
        setIntent(intent);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // Each UID byte becomes two uppercase hex digits, and that string is the driver
                // key used in the lookup URL.
                String uid = bytesToHex(tag.getId());
                // ТОЛЬКО ОТКРЫВАЕМ ПРОФИЛЬ ВОДИТЕЛЯ
                openDriverPortal(uid);
            }
        }
    }

    private void openDriverPortal(String rfidHex) {
        // Runs on the UI thread before the worker starts. Every later status update goes through
        // runOnUiThread.
        tvStatus.setText("⏳ Поиск водителя...");
        new Thread(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/driver/public/" + rfidHex);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Short 2-second connect and read limits. A timeout throws and shows the error
                // text.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                int responseCode = conn.getResponseCode();
                // Any status other than 200 reads as "card not found". A 200 without full_name
                // reads as "not registered".
                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) response.append(line);
                    br.close();
                    JSONObject driver = new JSONObject(response.toString());
                    if (driver.has("full_name")) {
                        final String driverName = driver.getString("full_name");
                        final String clientName = driver.optString("client_short_name", "");
                        // Both fields are optional. A missing client name becomes "" and a missing
                        // block flag becomes 0.
                        final int isBlocked = driver.optInt("is_blocked", 0);
                        // Logs the access on its own thread, so its result never delays or blocks
                        // opening the portal.
                        logDriverAccess(rfidHex, driverName, clientName);
                        Intent intent = new Intent(MainActivity.this, DriverPortalActivity.class);
                        intent.putExtra("rfid_hex", rfidHex);
                        intent.putExtra("driver_name", driverName);
                        intent.putExtra("company", clientName);
                        intent.putExtra("is_blocked", isBlocked);
                        logger.log("ВХОД ВОДИТЕЛЯ", driverName, "RFID: " + rfidHex);
                        startActivity(intent);
                        runOnUiThread(() -> tvStatus.setText("✅ Добро пожаловать, " + driverName));
                    } else {
                        runOnUiThread(() -> tvStatus.setText("❌ Карта не зарегистрирована"));
                    }
                } else {
                    runOnUiThread(() -> tvStatus.setText("❌ Карта не найдена в системе"));
                }
                conn.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> tvStatus.setText("❌ Ошибка: " + e.getMessage()));
            }
        }).start();
    }
    /**
     * Fire-and-forget POST recording a successful driver access. The outcome appears only in
     * logcat and never changes the UI.
     */
    private void logDriverAccess(String rfidHex, String driverName, String clientName) {
        new Thread(() -> {
            try {
                Log.d("TALLETOR", "=== ЛОГИРУЕМ ВХОД ВОДИТЕЛЯ ===");
                Log.d("TALLETOR", "RFID: " + rfidHex);
                Log.d("TALLETOR", "Имя: " + driverName);
                Log.d("TALLETOR", "Клиент: " + clientName);

                URL url = new URL(BASE_URL + "/api/mobile/log_driver_access");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);

                JSONObject json = new JSONObject();
                json.put("rfid_hex", rfidHex);
                json.put("driver_name", driverName);
                json.put("client_name", clientName);
                // The status is always "success". The method is called only after the driver
                // lookup found a name.
                json.put("status", "success");

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes());
                os.flush();
                os.close();

                // getResponseCode sends the request and waits for the server. Codes other than 200
                // are only logged.
                int responseCode = conn.getResponseCode();
                Log.d("TALLETOR", "Ответ сервера: " + responseCode);

                if (responseCode == 200) {
                    Log.d("TALLETOR", "✅ Водитель залогирован успешно");
                } else {
                    Log.d("TALLETOR", "❌ Ошибка логирования: " + responseCode);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("TALLETOR", "Ошибка логирования водителя", e);
            }
        }).start();
    }
    // ===== ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ =====
    private String bytesToHex(byte[] bytes) {
        // Example: tag ID {0x04, (byte)0xA1} gives "04A1". A negative byte is formatted as
        // unsigned, so -95 becomes "A1". A 7-byte UID gives 14 characters.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Reports only whether the device has a connected network. It does not prove the server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    private boolean isInternetReachable() {
        try {
            // Пытаемся подключиться к вашему серверу
            java.net.InetAddress address = java.net.InetAddress.getByName("portal.example");
            return !address.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the no-network message straight away. Otherwise it pings the server off the UI thread
     * and then sets the final status on the UI thread.
     */
    private void checkInternetAndShowStatus() {
        if (!isNetworkAvailable()) {
            tvStatus.setText("❌ НЕТ ПОДКЛЮЧЕНИЯ К ИНТЕРНЕТУ\n\nЧто делать:\n• Включите Wi-Fi\n• Включите мобильные данные");
            tvStatus.setTextColor(0xFFF87171);
            return;
        }

        tvStatus.setText("🔄 Проверка связи с сервером...");
        tvStatus.setTextColor(0xFFFBBF24);

        // Проверяем доступность сервера в фоновом потоке
        new Thread(() -> {
            boolean serverAvailable = isServerAvailable();
            runOnUiThread(() -> {
                // With no NFC adapter the server result still leads to the NFC warning. That
                // branch keeps the yellow colour set above.
                if (serverAvailable && nfcAdapter == null) {
                    tvStatus.setText("❌ Телефон не поддерживает NFC");
                } else if (serverAvailable) {
                    tvStatus.setText("✅ СВЯЗЬ ЕСТЬ\nПоднесите карту");
                    tvStatus.setTextColor(0xFF4CAF50);
                } else {
                    tvStatus.setText("⚠️ СЕРВЕР НЕ ДОСТУПЕН\n\nЧто делать:\n• Проверьте интернет в браузере\n• Попробуйте позже");
                    tvStatus.setTextColor(0xFFFBBF24);
                }
            });
        }).start();
    }

    /**
     * Shows the whole log text in one dialog. "Очистить" clears it and reopens the dialog so the
     * emptied log is shown.
     */
    private void showLogsDialog() {
        String logs = logger.getAllLogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("📋 Журнал действий");
        builder.setMessage(logs);
        builder.setPositiveButton("ОК", null);
        builder.setNeutralButton("Очистить", (dialog, which) -> {
            logger.clearLogs();
            Toast.makeText(this, "Логи очищены", Toast.LENGTH_SHORT).show();
            showLogsDialog();
        });
        builder.show();
    }

    /**
     * HEAD request to /ping with 1-second limits. Only status 200 counts as available, and any
     * exception, a timeout included, gives false.
     */
    private boolean isServerAvailable() {
        try {
            java.net.URL url = new java.net.URL(BASE_URL + "/ping");  // ← используем BASE_URL
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod("HEAD");
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            return responseCode == 200;
        } catch (Exception e) {
            return false;
        }

    }
}
