/*
 * Checks the screen that turns a Wi-Fi network and a password into a QR code. Scanned networks are
 * listed by name. Picking one and entering a password draws a code that decodes to a WIFI: join
 * string. Confirming the manual input with no name shows a toast and draws nothing.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

public class WifiQrActivityTest extends PortalTest {

    @Test
    public void aScannedNetworkBecomesAJoinCode() throws Exception {
        // Two fake scan results, both WPA2-PSK; the assertion below expects the list in the order
        // given here.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
                ShadowScanResult.newInstance("Офис", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("Склад", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2437)));
        WifiQrActivity qr = Robolectric.setupActivity(WifiQrActivity.class);
        ListView networks = qr.findViewById(R.id.lvWifiNetworks);
        assertEquals("Офис Склад", networks.getAdapter().getItem(0) + " " + networks.getAdapter().getItem(1));

        // Position 1 selects the second network, "Склад".
        networks.performItemClick(null, 1, 1);
        ((EditText) dialog().findViewById(R.id.etPassword)).setText("p;ss");
        press(DialogInterface.BUTTON_POSITIVE);
        // The drawn bitmap is read back as ARGB pixels and decoded with ZXing, so the test checks
        // the encoded text rather than the image bytes.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // WPA2-PSK is written as T:WPA, the semicolon in the password is escaped as \;, and the
        // string ends with ";;".
        assertEquals("WIFI:T:WPA;S:Склад;P:p\\;ss;;", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void anEmptyNetworkNameMakesNoCode() {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of());
        WifiQrActivity qr = Robolectric.setupActivity(WifiQrActivity.class);
        qr.findViewById(R.id.btnManualInput).performClick();
        // With no scan results, the manual dialog is confirmed with its name field left empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Введите название сети", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable());
    }
}
