/*
 * Shows login and vehicle-access statistics fetched from a server, filtered by a period spinner
 * and optional username and client text fields. onCreate reads the session cookie and role from
 * the launching intent, binds the views, wires the listeners, then runs the first load.
 * loadStatistics builds a GET URL on the UI thread and performs the request on a new thread. It
 * posts either displayStatistics or showError back through runOnUiThread, and both hide the
 * progress bar and stop the swipe-refresh indicator. Each JSON record becomes one formatted text
 * line in a plain list adapter.
 */
package com.talletor.nfc;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessStatisticsActivity extends AppCompatActivity {

    /**
     * Joined with statsPath in loadStatistics to form the request URL, before the query parameters
     * are appended.
     */
    private String BASE_URL = "https://stats.example";
    protected String statsPath = "/api/mobile/simple_stats";

    private TextView tvTitle;
    private ListView lvStatistics;
    private SwipeRefreshLayout swipeRefresh;
    private Spinner spPeriod;
    private EditText etSearchUsername, etSearchClient;
    private Button btnSearch, btnReset;
    private ProgressBar progressBar;
    private TextView tvEmpty;

    /**
     * Raw Cookie header value from the "session_cookie" intent extra; when it is null or empty,
     * requests are sent without a Cookie header.
     */
    private String sessionCookie;
    /**
     * Value of the "user_role" intent extra; when it is non-empty it becomes the first query
     * parameter, role=.
     */
    private String currentUserRole;
    private LoggerHelper logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_statistics);

        sessionCookie = getIntent().getStringExtra("session_cookie");
        currentUserRole = getIntent().getStringExtra("user_role");
        logger = new LoggerHelper(this);

        // Views must be bound before listeners are attached and before loadStatistics reads the
        // progress bar and edit texts, or those fields are still null.
        initViews();
        setupListeners();
        loadStatistics();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        lvStatistics = findViewById(R.id.lvStatistics);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        spPeriod = findViewById(R.id.spPeriod);
        etSearchUsername = findViewById(R.id.etSearchUsername);
        etSearchClient = findViewById(R.id.etSearchClient);
        btnSearch = findViewById(R.id.btnSearch);
        btnReset = findViewById(R.id.btnReset);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);

        // Настройка спиннера периода
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"За день", "За неделю", "За месяц", "За всё время"});
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPeriod.setAdapter(periodAdapter);
        // Position 1 maps to "week" in getPeriodValue, so the order of these labels must match
        // that switch.
        spPeriod.setSelection(1); // По умолчанию - неделя
    }

    private void setupListeners() {
        // Refresh, search and reset all rerun the same query; the spinner has no listener, so a
        // new period only takes effect on the next load.
        swipeRefresh.setOnRefreshListener(() -> loadStatistics());

        btnSearch.setOnClickListener(v -> {
            loadStatistics();
        });

        btnReset.setOnClickListener(v -> {
            etSearchUsername.setText("");
            etSearchClient.setText("");
            loadStatistics();
        });
    }

    /**
     * Each call starts its own thread and earlier requests are not cancelled, so whichever
     * response arrives last decides what is displayed.
     */
    private void loadStatistics() {
        progressBar.setVisibility(View.VISIBLE);
        lvStatistics.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        // Filters are read here on the UI thread, because the worker thread must not touch views;
        // the lambda captures these local copies.
        String period = getPeriodValue();
        String username = etSearchUsername.getText().toString().trim();
        String client = etSearchClient.getText().toString().trim();
        String userRole = currentUserRole;

        new Thread(() -> {
            try {
                String urlStr = BASE_URL + statsPath;
                // Example: role "admin", week and username "ivan" give
                // path?role=admin&period=week&username=ivan. Without a role, period opens the
                // query with "?".
                if (userRole != null && !userRole.isEmpty()) {
                    urlStr += "?role=" + URLEncoder.encode(userRole, "UTF-8");
                }
                urlStr += (urlStr.contains("?") ? "&" : "?") + "period=" + period;
                // A plain "&" is enough here because the period parameter guarantees that a query
                // string already exists.
                if (!username.isEmpty()) urlStr += "&username=" + URLEncoder.encode(username, "UTF-8");
                if (!client.isEmpty()) urlStr += "&client=" + URLEncoder.encode(client, "UTF-8");

                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");

                // Добавляем сессионную куку
                if (sessionCookie != null && !sessionCookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", sessionCookie);
                    Log.d("STATS", "Cookie sent");
                } else {
                    Log.d("STATS", "No session cookie available");
                }

                // Connect and read each time out after 10 s; the resulting exception goes to the
                // catch block and is shown as an "Ошибка:" message.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                Log.d("STATS", "Response code: " + responseCode);

                // Only an exact 200 has its body read; lines are concatenated without separators,
                // which still leaves valid JSON.
                if (responseCode == 200) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    br.close();

                    JSONObject result = new JSONObject(response.toString());
                    // The response needs "success": true. A missing "statistics" array throws a
                    // JSONException, which the outer catch reports.
                    if (result.has("success") && result.getBoolean("success")) {
                        JSONArray statistics = result.getJSONArray("statistics");
                        // displayStatistics touches views, so it must run on the UI thread.
                        runOnUiThread(() -> displayStatistics(statistics));
                    } else {
                        runOnUiThread(() -> showError("Ошибка получения данных"));
                    }
                } else if (responseCode == 401) {
                    runOnUiThread(() -> showError("Не авторизован. Войдите заново."));
                } else {
                    runOnUiThread(() -> showError("Ошибка сервера: " + responseCode));
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e("STATS", "Error: " + e.getMessage());
                runOnUiThread(() -> showError("Ошибка: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Two record shapes are told apart by whether "driver_name" is present. A malformed entry is
     * skipped by the per-item catch, so the list can be shorter than the array.
     */
    private void displayStatistics(JSONArray statistics) {
        progressBar.setVisibility(View.GONE);

        // The early return has to stop the refresh indicator itself, because the code at the end
        // of the method is skipped.
        if (statistics.length() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            lvStatistics.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }

        // Используем обычный адаптер с простыми строками
        List<String> statItems = new ArrayList<>();

        for (int i = 0; i < statistics.length(); i++) {
            try {
                JSONObject stat = statistics.getJSONObject(i);

                // Проверяем тип записи
                if (stat.has("driver_name")) {
                    // Это запись о въезде
                    String driverName = stat.optString("driver_name", "Неизвестно");
                    String clientName = stat.optString("client_name", "");
                    int accessCount = stat.optInt("access_count", 0);
                    String lastAccess = stat.optString("last_access", "");

                    String clientDisplay = TextUtils.isEmpty(clientName) ? "" : " (" + clientName + ")";
                    // Example: driver "X", client "Y" and count 3 give "🚛 X (Y) | 3 р | " followed
                    // by the compact date; an empty client drops the parentheses.
                    String item = "🚛 " + driverName + clientDisplay + " | " + accessCount + " р | " + formatDateCompact(lastAccess);
                    statItems.add(item);
                } else {
                    // Это статистика входов
                    String username = stat.optString("username", "Неизвестно");
                    String userRole = stat.optString("user_role", "user");
                    String loginSource = stat.optString("login_source", "web");
                    int loginCount = stat.optInt("login_count", 0);
                    String lastLogin = stat.optString("last_login", "");

                    String roleIcon = "";
                    // Unknown roles, and the "user" default used when the field is absent, all get
                    // the generic person icon.
                    switch (userRole) {
                        case "admin":
                            roleIcon = "🔧";
                            break;
                        case "doctor":
                            roleIcon = "👨‍⚕️";
                            break;
                        case "client_admin":
                            roleIcon = "🏢";
                            break;
                        default:
                            roleIcon = "👤";
                            break;
                    }

                    // Any source other than exactly "mobile", including the "web" default, gets
                    // the globe icon.
                    String deviceIcon = "mobile".equals(loginSource) ? "📱" : "🌐";

                    String item = roleIcon + " " + username + " " + deviceIcon + " | " + loginCount + " р | " + formatDateCompact(lastLogin);
                    statItems.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Создаем обычный адаптер
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, statItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(14);
                textView.setPadding(16, 16, 16, 16);
                return view;
            }
        };

        lvStatistics.setAdapter(adapter);
        lvStatistics.setVisibility(View.VISIBLE);

        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Null or empty input yields "нет". Input matching "yyyy-MM-dd HH:mm:ss" is reformatted to
     * "dd.MM HH:mm". On a parse failure, strings of 16 or more characters return characters 5 to
     * 15, which for that layout is "MM-dd HH:mm"; shorter strings are returned unchanged.
     */
    private String formatDateCompact(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "нет";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateStr.length() >= 16 ? dateStr.substring(5, 16) : dateStr;
        }
    }

    /**
     * Position -1 (nothing selected) and any position beyond 3 fall back to "week".
     */
    private String getPeriodValue() {
        int position = spPeriod.getSelectedItemPosition();
        switch (position) {
            case 0: return "day";
            case 1: return "week";
            case 2: return "month";
            case 3: return "all";
            default: return "week";
        }
    }

    /**
     * Runs on the UI thread; the error text replaces the empty-view text, the list is hidden, and
     * a short toast repeats the message.
     */
    private void showError(String error) {
        progressBar.setVisibility(View.GONE);
        tvEmpty.setText(error);
        tvEmpty.setVisibility(View.VISIBLE);
        lvStatistics.setVisibility(View.GONE);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same parse as formatDateCompact, but keeps the year; when parsing fails it returns the raw
     * string, and null or empty input gives "неизвестно".
     */
    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "неизвестно";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Holder for one login row, rendered by StatisticsAdapter.
     */
    private static class StatItem {
        String username;
        String userRole;
        String clientName;
        int loginCount;
        String lastLogin;
    }

    /**
     * Inflates item_statistics only when no recycled view is passed in; getItemId returns the
     * position itself.
     */
    private class StatisticsAdapter extends BaseAdapter {
        private List<StatItem> items;

        StatisticsAdapter(List<StatItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_statistics, parent, false);
            }

            StatItem item = items.get(position);

            TextView tvUsername = convertView.findViewById(R.id.tvUsername);
            TextView tvRole = convertView.findViewById(R.id.tvRole);
            TextView tvClient = convertView.findViewById(R.id.tvClient);
            TextView tvCount = convertView.findViewById(R.id.tvCount);
            TextView tvLastLogin = convertView.findViewById(R.id.tvLastLogin);

            tvUsername.setText(item.username);

            String roleText = "";
            // A switch on a null String throws NullPointerException, so every item needs a
            // non-null userRole. "doctor" falls to the generic label here.
            switch (item.userRole) {
                case "admin": roleText = "🔧 Супер-админ"; break;
                case "client_admin": roleText = "🏢 Админ клиента"; break;
                default: roleText = "👤 Пользователь"; break;
            }
            tvRole.setText(roleText);
            tvClient.setText(TextUtils.isEmpty(item.clientName) ? "—" : item.clientName);
            tvCount.setText(String.valueOf(item.loginCount));
            // An empty lastLogin shows "Нет входов" and never reaches formatDate.
            if (!TextUtils.isEmpty(item.lastLogin)) {
                tvLastLogin.setText("Последний вход: " + formatDate(item.lastLogin));
            } else {
                tvLastLogin.setText("Нет входов");
            }

            return convertView;
        }
    }
}
