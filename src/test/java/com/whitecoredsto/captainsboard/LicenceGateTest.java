package com.whitecoredsto.captainsboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    /**
     * Shaped like a real token, with a payload holding hwid and a far expiry and an 86-character
     * filler signature. The tests expect it to be refused as invalid, so it exercises rejection
     * beyond plain JSON parsing.
     */
    private static final String UNSIGNED_TOKEN =
            "{\"payload\":{\"hwid\":\"WCD-0\",\"expires_at\":\"2099-01-01\"},\"signature\":\"" + "A".repeat(86) + "\"}";
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startTheStandIn() throws Exception {
        // Port 0 lets the system choose a free port; pointAt reads the real one back from the
        // server address.
        server = LicenceServer.start(0);
        pointAt(server);
    }

    @After
    public void stop() {
        server.stop(0);
        System.setProperty("captainsboard.licence.url", "http://localhost:9/api/licence");
    }

    private static void pointAt(HttpServer server) {
        System.setProperty("captainsboard.licence.url", "http://localhost:" + server.getAddress().getPort() + "/api/licence");
    }

    /** A first start, English chosen, the licence check done. */
    private MainActivity licenceScreen() {
        // The controller is kept so later tests can pause, stop and restart this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screen.press(activity, "English");
        // Waits for the flag to clear, so assertions see the screen that the finished check left.
        Screen.settleUntil(() -> !activity.licenceCheckRunning);
        return activity;
    }

    @Test
    public void theCheckReachesTheStandInAndShowsItsRefusal() {
        MainActivity activity = licenceScreen();
        assertTrue(activity.licenceScreenShown);
        assertTrue(Screen.texts(activity).contains("The licence server granted no licence to this device."));
    }

    @Test
    public void withNoServerTheOfflineMessageShows() {
        // With the server stopped before the activity is built, the check cannot connect, and the
        // app shows its offline message.
        server.stop(0);
        MainActivity activity = licenceScreen();
        assertTrue(Screen.texts(activity).contains("The first activation needs an internet connection."));
    }

    @Test
    public void comingBackChecksAgainAndCheckAgainStaysHiddenAfterARefusal() {
        MainActivity activity = licenceScreen();
        // Going to the background and back starts a new check at once; the flag is already true
        // straight after restart.
        controller.pause().stop().restart();
        assertTrue(activity.licenceCheckRunning);
        Screen.settleUntil(() -> !activity.licenceCheckRunning);
        assertTrue(Screen.texts(activity).contains("The licence server granted no licence to this device."));
        // After a refusal no CHECK AGAIN button is on screen, so find returns null.
        assertNull(Screen.find(activity, "CHECK AGAIN"));
    }

    @Test
    public void activationRefusesAnEmptyKeyAndAWrongKeyWithAMessage() {
        MainActivity activity = licenceScreen();
        // The first press opens the activation dialog; the second finds its ACTIVATE button and
        // submits the empty field.
        Screen.press(activity, "ACTIVATE");
        Screen.press(activity, "ACTIVATE");
        assertTrue(Screen.texts(activity).contains("Enter the activation key."));
        ShadowDialog.getLatestDialog().dismiss();
        activity.licenceKeyInput.setText("not a key");
        // -1 is DialogInterface.BUTTON_POSITIVE; after the wrong key the dialog stays open and the
        // licence screen stays shown.
        activity.scannerDialog.getButton(-1).performClick();
        assertTrue(Screen.texts(activity).contains("The activation key is not valid."));
        assertTrue(activity.scannerDialog.isShowing());
        assertTrue(activity.licenceScreenShown);
    }

    @Test
    public void theScanPutsTheScannedKeyIntoTheKeyField() {
        MainActivity activity = licenceScreen();
        Screen.press(activity, "ACTIVATE");
        Screen.press(activity, "BARKOD / QR OKU");
        // The scanner is started for a result; the test answers it with the SCAN_RESULT extra that
        // the capture activity returns.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "KEY-FROM-QR"));
        assertEquals("KEY-FROM-QR", activity.licenceKeyInput.getText().toString());
    }

    @Test
    public void subscribeOpensTheSubscriptionPageInTheBrowser() {
        MainActivity activity = licenceScreen();
        Screen.press(activity, "SUBSCRIBE");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri address = page.getData();
        // The page is opened for this device: its hwid query parameter equals deviceId.
        assertEquals("captainsboard.example", address.getHost());
        assertEquals(activity.deviceId(), address.getQueryParameter("hwid"));
    }

    @Test
    public void exitClosesTheApp() {
        MainActivity activity = licenceScreen();
        Screen.press(activity, "EXIT");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void evaluateLicenceRefusesEachKindOfBadStoredLicence() {
        MainActivity activity = licenceScreen();
        SharedPreferences licence = activity.getSharedPreferences("wc_license", 0);
        // Goes through stored states in one set of preferences: no token, an unparsable token, the
        // unsigned-shaped token, then a last_seen one day ahead.
        assertEquals("LICENSE_NOT_FOUND", activity.evaluateLicence().status);
        licence.edit().putString("token", "garbage").commit();
        assertEquals("INVALID_LICENSE", activity.evaluateLicence().status);
        licence.edit().putString("token", UNSIGNED_TOKEN).commit();
        assertEquals("INVALID_LICENSE", activity.evaluateLicence().status);
        // 86_400_000 ms is one day; a last_seen later than now gives CLOCK_ROLLBACK even though
        // the stored token is still invalid.
        licence.edit().putLong("last_seen", System.currentTimeMillis() + 86_400_000L).commit();
        assertEquals("CLOCK_ROLLBACK", activity.evaluateLicence().status);
        assertFalse(activity.evaluateLicence().licensed);
    }

    @Test
    public void anAnswerThatIsNoValidTokenIsAnInvalidResponseAndIsNotStored() throws Exception {
        MainActivity activity = licenceScreen();
        // A second server on a free port answers every path with status 200 and UNSIGNED_TOKEN as
        // the body.
        HttpServer tokenServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tokenServer.createContext("/", exchange -> {
            byte[] body = UNSIGNED_TOKEN.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        tokenServer.start();
        try {
            assertEquals("DEVICE_NOT_LICENSED", activity.checkLicenceOnline(5000));
            pointAt(tokenServer);
            assertEquals("INVALID_RESPONSE", activity.checkLicenceOnline(5000));
            // Nothing was stored: the token preference still reads as the default.
            assertEquals("", activity.getSharedPreferences("wc_license", 0).getString("token", ""));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            tokenServer.stop(0);
        }
    }
}
