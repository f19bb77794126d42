/*
 * Records app events in up to three places: the Android log, a newline-joined history string in
 * the "TalletorLogs" preferences, and JSON POSTs to a remote API. The public log methods stamp and
 * format a line, store it locally, then queue the network call on one background thread, so
 * requests go out in submission order while the caller returns at once. The identity fields are
 * loaded from "TalletorPrefs" at construction, replaced by setCurrentUser or logLogin, and read by
 * the background thread when each action payload is built. A failed action upload is kept locally
 * with an "[OFFLINE]" prefix, while login and scan failures are only logged.
 */
package com.talletor.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoggerHelper {
    private static final String TAG = "TalletorLogger";
    private static final String LOG_PREFS = "TalletorLogs";
    private static final String BASE_URL = "https://medcheck.example";
    // SimpleDateFormat isn't thread-safe: each thread (caller's, executors') gets its own
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };
    
    private Context context;
    /**
     * One worker thread per instance, so this instance's uploads run one after another and a slow
     * request delays the ones queued behind it.
     */
    private ExecutorService executor;
    private String currentUserId = null;
    /**
     * After the constructor these hold an empty string for a missing preference rather than null,
     * so sendToServer then sends empty values instead of leaving the keys out.
     */
    private String currentUsername = null;
    private String currentUserRole = null;
    private String currentClientName = null;

    public LoggerHelper(Context context)
    {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        
        // Загружаем текущего пользователя из SharedPreferences
        loadCurrentUser();
    }
    
    private void loadCurrentUser() 
    {
        SharedPreferences prefs = context.getSharedPreferences("TalletorPrefs", Context.MODE_PRIVATE);
        currentUsername = prefs.getString("username", "");
        currentUserRole = prefs.getString("user_role", "");
        currentClientName = prefs.getString("client_name", "");
    }
    
    /**
     * The fields take the arguments as given, nulls included, but a null argument leaves the
     * stored preference untouched, so the next LoggerHelper reloads the older saved value; the
     * user id is kept in memory only.
     */
    public void setCurrentUser(String username, String userRole, String clientName, String userId) 
    {
        this.currentUsername = username;
        this.currentUserRole = userRole;
        this.currentClientName = clientName;
        this.currentUserId = userId;
        
        // Сохраняем в SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("TalletorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (username != null) editor.putString("username", username);
        if (userRole != null) editor.putString("user_role", userRole);
        if (clientName != null) editor.putString("client_name", clientName);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The user fields are read when the queued task runs, not when it is queued, so a
     * setCurrentUser call in between changes the identity the entry carries. Any exception, from
     * URL building through connection, timeout or JSON, lands in the catch below.
     */
    private void sendToServer(final String actionType, final String actionDetails, final String targetUser, final String rfid) 
    {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/mobile/log_action");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                JSONObject json = new JSONObject();
                json.put("action_type", actionType);
                json.put("action_details", actionDetails);
                
                // Добавляем информацию о пользователе
                if (currentUsername != null) json.put("username", currentUsername);
                if (currentUserRole != null) json.put("user_role", currentUserRole);
                if (currentClientName != null) json.put("client_name", currentClientName);
                if (targetUser != null) json.put("target_user", targetUser);
                if (rfid != null) json.put("rfid", rfid);
                
                // Stamped when the worker runs, which can lag the local entry's stamp if earlier
                // requests are still pending.
                json.put("timestamp", dateFormat.get().format(new Date()));
                json.put("device_model", android.os.Build.MODEL);
                json.put("android_version", android.os.Build.VERSION.RELEASE);

                try (OutputStream os = conn.getOutputStream()) 
                {
                    os.write(json.toString().getBytes());
                    os.flush();
                }

                // Asking for the code completes the exchange; any status but 200, even 201, only
                // produces a warning and is not saved offline.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) 
                {
                    Log.w(TAG, "Сервер вернул код: " + responseCode);
                }
                
                conn.disconnect();
            } 
            catch (Exception e) 
            {
                Log.e(TAG, "Ошибка отправки лога на сервер", e);
                // Сохраняем локально при ошибке
                saveToSharedPreferences("[OFFLINE] " + actionType + " | " + actionDetails);
            }
        });
    }

    /**
     * Setting the identity first also clears the user id, and action logs queued after this call
     * carry the new user.
     */
    public void logLogin(String username, String userRole, String clientName) 
    {
        // Устанавливаем текущего пользователя
        setCurrentUser(username, userRole, clientName, null);
        
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/mobile/log_login");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                JSONObject json = new JSONObject();
                // Android's JSONObject.put with a null value removes the key, so a null username
                // or role is simply absent from the body.
                json.put("username", username);
                json.put("user_role", userRole);
                if (clientName != null) json.put("client_name", clientName);
                json.put("device_model", android.os.Build.MODEL);

                try (OutputStream os = conn.getOutputStream()) 
                {
                    os.write(json.toString().getBytes());
                    os.flush();
                }
                conn.getResponseCode(); // the body is sent only when the response is asked for
                
                conn.disconnect();
            } 
            catch (Exception e) 
            {
                Log.e(TAG, "Ошибка отправки лога входа", e);
            }
        });
        
        // Сохраняем локально
        String logEntry = String.format("[%s] ВХОД | Пользователь: %s | Роль: %s", 
            dateFormat.get().format(new Date()), username, userRole);
        saveToSharedPreferences(logEntry);
    }

    /**
     * Sends the scan to its own endpoint only: no local entry, no current-user fields, and a
     * failure only reaches the Android log.
     */
    public void logNfcScan(String rfid, String driverName, String clientName, String status) 
    {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "/api/mobile/log_nfc_scan");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                JSONObject json = new JSONObject();
                json.put("rfid", rfid);
                json.put("driver_name", driverName);
                json.put("client_name", clientName);
                json.put("status", status);

                try (OutputStream os = conn.getOutputStream()) 
                {
                    os.write(json.toString().getBytes());
                    os.flush();
                }
                conn.getResponseCode(); // the body is sent only when the response is asked for
                
                conn.disconnect();
            } 
            catch (Exception e) 
            {
                Log.e(TAG, "Ошибка отправки лога NFC", e);
            }
        });
    }

    // Основной метод логирования события
    public void log(String action, String username, String details) 
    {
        // The username argument goes into the text and is sent as target_user, while the sending
        // user comes from the current-user fields.
        String logEntry = String.format("[%s] %s | Пользователь: %s | %s", 
            dateFormat.get().format(new Date()), action, username, details);
        
        Log.i(TAG, logEntry);
        saveToSharedPreferences(logEntry);
        sendToServer(action, details, username, null);
    }

    // Метод для системных логов (без конкретного пользователя)
    public void logSystem(String action, String details) 
    {
        String logEntry = String.format("[%s] %s | СИСТЕМА | %s", 
            dateFormat.get().format(new Date()), action, details);
        
        Log.i(TAG, logEntry);
        saveToSharedPreferences(logEntry);
        sendToServer(action, details, null, null);
    }

    // Метод для ошибок
    public void logError(String action, String error, Exception e) 
    {
        String logEntry = String.format("[%s] ОШИБКА: %s | %s | %s", 
            dateFormat.get().format(new Date()), action, error, e.getMessage());
        
        Log.e(TAG, logEntry, e);
        saveToSharedPreferences(logEntry);
        sendToServer("ERROR_" + action, error + " | " + e.getMessage(), null, null);
    }

    /**
     * The new line is prepended, so newest entries come first, and beyond 200 lines only the first
     * 200 are kept. Example: 200 stored lines plus one entry split into 201 pieces, so the oldest
     * is dropped and the rest are rejoined, each ending in a newline. An entry holding its own
     * line breaks counts as several lines.
     */
    private void saveToSharedPreferences(String logEntry) 
    {
        // One entry at a time across all loggers and their threads, so no write overwrites another
        synchronized (LoggerHelper.class) 
        {
            SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
            String existingLogs = prefs.getString("action_logs", "");
            String newLogs = logEntry + "\n" + existingLogs;
        
            // Ограничение на количество записей (последние 200)
            String[] lines = newLogs.split("\n");
            if (lines.length > 200) 
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 200; i++) 
                {
                    sb.append(lines[i]).append("\n");
                }
                newLogs = sb.toString();
            }
        
            prefs.edit().putString("action_logs", newLogs).apply();
        }
    }

    public String getAllLogs() 
    {
        // The placeholder is returned only while the key is absent, before the first save or after
        // clearLogs.
        return context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE)
                    .getString("action_logs", "Логи отсутствуют");
    }

    public void clearLogs() 
    {
        SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove("action_logs").apply();
    }
}
