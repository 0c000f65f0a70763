/*
 * Base for Robolectric tests that run the app against real servers on the ports in AppConstants: a
 * ClinicServer for the API and GreenMail for SMTP, started once per class. A test may swap the API
 * server for one that answers every call with a bare status code, and restoreServer puts a new
 * ClinicServer back after each test. waitFor pumps the main looper while background requests
 * finish. signedIn seeds both the server and the preferences, so MainActivity starts as a
 * logged-in patient.
 */
package com.evlefen;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evlefen.activity.MainActivity;
import com.evlefen.stub.ClinicServer;
import com.evlefen.util.AppConstants;
import com.evlefen.util.AppPreferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the clinic's API stand-in and a mail server on this machine, where the app's settings
 * point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Taken from BASE_URL, so the API server binds where the app sends its requests.
     */
    private static final int API_PORT = URI.create(AppConstants.BASE_URL).getPort();
    protected static ClinicServer server;
    protected static GreenMail mail;
    private static HttpServer failing;

    @BeforeClass
    public static void startServers() throws IOException {
        server = new ClinicServer(API_PORT);
        mail = new GreenMail(new ServerSetup(AppConstants.SMTP_PORT, AppConstants.SMTP_HOST, ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        mail.stop();
    }

    /** Puts a server that answers every API call with the HTTP code and no body in the stand-in's place. */
    protected static void answerEveryCallWith(int code) throws IOException {
        server.stop();
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        failing.createContext("/api/", exchange -> {
            // A length of -1 sends headers only, so the app receives the code with an empty body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        failing.start();
    }

    @After
    public void restoreServer() throws IOException {
        if (failing != null) {
            failing.stop(0);
            failing = null;
            // A new instance is created, so a test that continues afterwards re-adds any token it
            // needs, as CallScreenTest does.
            server = new ClinicServer(API_PORT);
        }
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds, each a 10 ms sleep that lets network threads finish and a 20 ms
        // step of the looper clock that runs posted callbacks and timers. That is about 5 s of
        // wall time at worst.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** MainActivity for a patient whom the server knows as signed in. */
    protected static MainActivity signedIn() {
        server.tokens.put("token-1", ClinicServer.MOBILE_NO);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.putString("auth_token", "token-1");
        prefs.putString("mobile_no", ClinicServer.MOBILE_NO);
        prefs.putString("first_name", "Pat");
        prefs.putString("last_name", "Lee");
        prefs.putString("userId", "7");
        // setup drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when the latest one is closed, or when it has no message
        // view.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
