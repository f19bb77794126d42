/*
 * Sets up, once per JVM, a loopback HTTP server, a URL handler that sends every https request to
 * that server through an HTTP proxy, and a fake AndroidKeyStore provider. Before each test it
 * clears the answers and recorded requests, points the proxy at the server and turns NFC on. Tests
 * set an answer per path, send tag intents, pick menu items and fill dialogs, then call until or
 * untilShows. Those step the main looper in 25 ms frames while the app's own threads do real
 * network work. The server thread writes the static collections that the test thread reads, hence
 * the concurrent types.
 */
package com.talletor.nfc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the tests: a portal on loopback that the app's https requests reach as plain http
 * through a proxy and that answers each path as a test sets it, a keystore, NFC on the device, tags,
 * and waiting on the app's background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    /**
     * A successful admin login body with an empty client name.
     */
    static final String ADMIN = "{\"success\":true,\"user\":{\"role\":\"admin\",\"client_name\":\"\"}}";
    static HttpServer server;
    /** path -> {code, body[, Set-Cookie]}; an unset path answers 404. */
    static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /** "METHOD path?query Cookie body" of each request. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Where the app's https requests go, as plain http through a proxy; plain http reaches nothing. */
    static volatile int proxyPort;

    /**
     * Reassigned before each test to the Robolectric application of that test.
     */
    Application app;

    @Before
    public void startPortal() throws Exception {
        app = RuntimeEnvironment.getApplication();
        answers.clear();
        requests.clear();
        // URL.setURLStreamHandlerFactory may be called only once per JVM, so the provider, the
        // handler and the server are installed only on the first test.
        if (server == null) {
            Security.addProvider(new FakeKeyStore());
            // Returning null for other schemes leaves them to the default handlers, so plain http
            // goes straight to its own host.
            URL.setURLStreamHandlerFactory(scheme -> !"https".equals(scheme) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The URL keeps its host, port and file (path plus query) but switches to
                    // http. proxyPort is read at each connection, so a test can redirect it. The
                    // server still sees the path through getPath.
                    return new URL("http", url.getHost(), url.getPort(), url.getFile())
                            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
                }
            });
            // Port 0 lets the system pick a free port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // Recorded before answering, so even dropped requests are seen. A missing query or
                // cookie prints as "null", as in "GET /api/driver/04A1B2C3?null session=s1 ".
                requests.add(ex.getRequestMethod() + " " + path + "?" + ex.getRequestURI().getRawQuery() + " "
                        + ex.getRequestHeaders().getFirst("Cookie") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
                String[] a = answers.getOrDefault(path, new String[]{"404", ""});
                // An exception from the handler makes the server close the exchange without
                // sending a response.
                if (a.length == 0) throw new IOException("dropped"); // the connection closes unanswered
                byte[] body = a[1].getBytes(UTF_8);
                if (a.length > 2) ex.getResponseHeaders().add("Set-Cookie", a[2]);
                // For HttpServer, a length of -1 means no body, while 0 would mean chunked
                // encoding. That is why an empty body is sent as -1.
                ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
        }
        // Reset on each test, which undoes a port that an earlier test pointed elsewhere.
        proxyPort = server.getAddress().getPort();
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so the endless pulse can't hold idle()
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    static void answer(String path, int code, String body) {
        // Replaces any earlier answer for the same path, since the map is keyed by path only.
        answers.put(path, new String[]{String.valueOf(code), body});
    }

    /** Requests to path fail: the portal closes the connection without an answer. */
    static void drop(String path) {
        answers.put(path, new String[0]);
    }

    static boolean requested(String part) {
        // A plain substring match over whole recorded lines, so a part can match the method, path,
        // cookie or body.
        return requests.stream().anyMatch(r -> r.contains(part));
    }

    /** Runs the main looper, a frame at a time, until done holds, as the app's threads post back to it. */
    static void until(BooleanSupplier done) {
        waitFor(done);
        // Checked once more after the last round, so a timeout fails with every recorded request
        // in the message.
        assertTrue("timed out; requests: " + requests, done.getAsBoolean());
    }

    static void waitFor(BooleanSupplier done) {
        // At most 400 rounds, each sleeping 25 ms and running 25 ms of looper time, which is about
        // 10 s of wall clock. On a timeout waitFor itself just returns.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            frame();
            try {
                // The sleep gives the background threads real time, since idleFor only moves the
                // paused fake clock.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void frame() {
        // Runs every task due within the next 25 ms of fake time, delayed ones included. A 2 s
        // poll therefore needs 80 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }

    static void untilShows(TextView view, String text) {
        waitFor(() -> view.getText().toString().contains(text));
        assertTrue("'" + view.getText() + "' lacks '" + text + "'", view.getText().toString().contains(text));
    }

    static Intent tag(String uidHex) {
        // The uid bytes come from the hex text, so "04A1B2C3" gives a four-byte id.
        Tag tag = Tag.createMockTag(HexFormat.of().parseHex(uidHex), new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Picks an item of MainActivity's admin menu. */
    static void menu(MainActivity main, int item) {
        // The settings button opens the admin menu as a list dialog. The click passes no view and
        // uses the position as the id.
        main.findViewById(R.id.btnSettings).performClick();
        dialog().getListView().performItemClick(null, item, item);
    }

    /** Fills in the login dialog and presses "Войти". */
    static void login(String user, String password) {
        // In depth-first order, the first two EditTexts of the login dialog are the user name and
        // the password.
        List<EditText> fields = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the newest dialog; the dialog hands the click on through the looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // One frame runs the click that the dialog posted to the looper.
        frame();
    }

    /** Logs in as the admin through the card information item, and returns what MainActivity opened. */
    static Intent loginAsAdmin(MainActivity main) {
        // The Set-Cookie value carries an HttpOnly attribute. MainActivityTest expects only
        // "session=s1" to be passed on.
        answers.put("/api/login", new String[]{"200", ADMIN, "session=s1; HttpOnly"});
        menu(main, 0);
        login("admin", "secret");
        // The activity starts only after the login reply has come back, so the test waits for it.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        // The cast fails if the newest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Pre-order depth-first, so found lists views in layout order. A matching ViewGroup comes
        // before its children.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** Robolectric has no Android Keystore: this one keeps plain AES keys in memory under its name. */
    public static final class FakeKeyStore extends Provider {
        /**
         * A single static map serves every Generator and Store instance that the JCA creates.
         */
        static final Map<String, Key> keys = new ConcurrentHashMap<>();

        FakeKeyStore() {
            // Registering under the name AndroidKeyStore makes lookups of that keystore and of its
            // AES key generator resolve to the two classes below.
            super("AndroidKeyStore", "1", "in-memory keystore for the tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only the KeyGenParameterSpec form of init is supported, and it takes the alias
                // from the spec.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
            @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }
            @Override protected SecretKey engineGenerateKey() {
                try {
                    // The provider was added last, so this lookup without a provider name finds
                    // the JDK's own AES generator rather than this one.
                    SecretKey key = KeyGenerator.getInstance("AES").generateKey();
                    keys.put(alias, key);
                    return key;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * The password is ignored. Entries are only keys, and an unknown alias gives null.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            /**
             * Loading and storing do nothing, because the static map is the whole state.
             */
            @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        }
    }
}
