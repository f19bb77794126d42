/*
 * Lists the Wi-Fi network names from the last scan, lets the user pick one or type a name, asks
 * for the password in a dialog, and draws a QR code holding a WIFI: join string that a phone
 * camera can read. onCreate fills the list once, and again after the location permission answer,
 * because scan results come back empty without that permission. The dialog's positive button
 * passes the name and password to showQrCode. showQrCode builds the string, escapes its special
 * characters and paints the ZXing bit matrix into a bitmap.
 */
package com.talletor.nfc;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;

public class WifiQrActivity extends AppCompatActivity {

    private ListView lvWifiNetworks;
    private ImageView ivQrCode;
    private TextView tvQrInfo;
    /**
     * Distinct SSIDs in scan order. The list view's positions index straight into this list, so a
     * click at position p opens the dialog for networks.get(p).
     */
    private ArrayList<String> networks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_qr);

        lvWifiNetworks = findViewById(R.id.lvWifiNetworks);
        Button btnManualInput = findViewById(R.id.btnManualInput);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvQrInfo = findViewById(R.id.tvQrInfo);

        // Clicking a row prefills the network name. Manual input opens the same dialog with the
        // name left empty.
        lvWifiNetworks.setOnItemClickListener((parent, view, position, id) -> showCredentialsDialog(networks.get(position)));
        btnManualInput.setOnClickListener(v -> showCredentialsDialog(""));

        loadNetworks();
        // Без разрешения на геолокацию Android отдаёт пустой список сетей
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant results are not checked, so any permission answer simply
        // reloads the list.
        loadNetworks();
    }

    private void loadNetworks() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Cleared before refilling, so a second call after the permission answer replaces the rows
        // instead of appending to them.
        networks.clear();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Several access points can share one SSID. Such a name is kept once, at the place of
            // its first result.
            if (!networks.contains(result.SSID)) {
                networks.add(result.SSID);
            }
        }
        // Each call sets a new adapter over the same list.
        lvWifiNetworks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, networks));
    }

    private void showCredentialsDialog(String ssid) {
        // Inflated without a parent, because the dialog takes the view through setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_wifi_credentials, null);
        EditText etSsid = view.findViewById(R.id.etSsid);
        EditText etPassword = view.findViewById(R.id.etPassword);
        etSsid.setText(ssid);

        new AlertDialog.Builder(this)
                .setTitle("📶 Данные сети")
                .setView(view)
                .setPositiveButton("Создать QR", (dialog, which) -> {
                    String name = etSsid.getText().toString();
                    // A name made only of spaces is refused with a toast. The password may be
                    // empty, which selects the open-network form.
                    if (name.trim().isEmpty()) {
                        Toast.makeText(this, "Введите название сети", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showQrCode(name, etPassword.getText().toString());
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void showQrCode(String ssid, String password) {
        // For example, ssid "Cafe;1" with an empty password gives "WIFI:T:nopass;S:Cafe\;1;P:;;".
        // Any non-empty password is labelled WPA.
        String text = "WIFI:T:" + (password.isEmpty() ? "nopass" : "WPA")
                + ";S:" + escape(ssid) + ";P:" + escape(password) + ";;";
        try {
            // The UTF-8 hint lets names outside ASCII, such as Cyrillic ones, be encoded.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            // The size is read back from the matrix, so the pixel array and the bitmap always
            // match what the writer produced.
            int size = matrix.getWidth();
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major order, index y * size + x, which is the layout createBitmap
                    // expects for a stride of size.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            ivQrCode.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
            tvQrInfo.setText("📶 Сеть: " + ssid + "\nНаведите камеру телефона на код");
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка создания QR-кода: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Спецсимволы формата WIFI: экранируются обратной косой чертой
    private static String escape(String value) {
        // Each backslash, semicolon, comma, colon or double quote is captured and written back
        // with a backslash in front. For example, a;b"c becomes a\;b\"c.
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }
}
