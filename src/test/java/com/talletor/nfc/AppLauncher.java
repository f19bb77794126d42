package com.talletor.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app, not a test: MainActivity under Robolectric on a device with NFC, against the
 * portal that the JVM's proxy settings name (run-app.sh starts the stand-in). Once the server check
 * has answered, it prints what the main screen shows. The README's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so the endless pulse can't hold the looper
        TextView status = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.tvStatus);
        PortalTest.waitFor(() -> !status.getText().toString().startsWith("🔄"));
        System.out.println("Главный экран: " + status.getText());
    }
}
