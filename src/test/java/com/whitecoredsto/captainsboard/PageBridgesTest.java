/*
 * Drives the board's page-facing hooks inside Robolectric: link routing, the native nav bar,
 * closing, language, speech, weather, sharing, geolocation and the licence console protocol. Each
 * test starts from Screen.board(), which logs past the licence so the main WebView exists, then
 * pulls the bridge object the page sees under its JavaScript name. Work that runs off the main
 * thread, such as the local HTTP servers for weather and licence, is awaited through
 * Screen.settleUntil. Results are read back from the intents the activity starts, the toasts it
 * shows, and the scripts and URLs ScriptLog keeps for the WebView.
 */
package com.whitecoredsto.captainsboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.ForecastServer;
import stubs.LicenceServer;
import webbridge.SpeechBridge;
import webbridge.WebAppBridge;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    private MainActivity activity;
    private WebView web;
    private WebAppBridge bridge;

    @Before
    public void board() {
        activity = Screen.board();
        web = activity.mainWebView;
        // The bridge is fetched from the shadow by the interface name the page calls, so these
        // tests call the same object the page's JavaScript would.
        bridge = (WebAppBridge) ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface("WhiteCorePlatform");
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sharing always wraps the real intent in a chooser; this checks the wrapper and returns the
     * inner intent, so a second share needs a second call.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theAssetOriginServesTheContentAndLinksGoWhereTheyBelong() throws Exception {
        // Assets under LOCAL_BASE come back with a MIME type from the file extension, a missing
        // asset gives a 404 response, and a URL outside the origin gives null so the WebView loads
        // it itself.
        WebResourceResponse script = MainActivity.serveLocalAsset(activity, Uri.parse(MainActivity.LOCAL_BASE + "config/cmb-v188-pdf.js"));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(read(script.getData()).contains("WhiteCorePDFBridgeV188"));
        assertEquals(404, MainActivity.serveLocalAsset(activity, Uri.parse(MainActivity.LOCAL_BASE + "none.html")).getStatusCode());
        assertNull(MainActivity.serveLocalAsset(activity, Uri.parse("https://example.org/index.html")));
        assertFalse(MainActivity.isLocalAssetUrl(null) || MainActivity.isExternalWebUrl(null));
        assertFalse(MainActivity.isExternalWebUrl(MainActivity.LOCAL_BASE + "index.html"));
        // A file path outside the app's board folder gets no local URL and maps to the empty
        // string.
        assertEquals("", MainActivity.toLocalAssetUrl(activity, "file:///etc/hosts"));

        WebViewClient links = web.getWebViewClient();
        String local = MainActivity.LOCAL_BASE + "index.html";
        // A file URL under files/board is swallowed and reloaded as its LOCAL_BASE form, which
        // becomes the last URL loaded.
        assertTrue(links.shouldOverrideUrlLoading(web, "file://" + new File(activity.getFilesDir(), "board/index.html")));
        assertEquals(local, ScriptLog.urls(web).get(ScriptLog.urls(web).size() - 1));
        // Only the local origin is left to the WebView; mailto goes out as an activity and https
        // opens in the preview WebView.
        assertFalse(links.shouldOverrideUrlLoading(web, local));
        assertTrue(links.shouldOverrideUrlLoading(web, "mailto:crew@example.org"));
        assertEquals("mailto:crew@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(web, "https://example.org/tides"));
        assertEquals("https://example.org/tides", ((ShadowWebView) Shadow.extract(activity.previewWebView)).getLastLoadedUrl());
        // BROWSER hands the preview's current URL to an outside app.
        Screen.press(activity, "BROWSER");
        assertEquals("https://example.org/tides", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checks on, Robolectric fails a start that no app resolves, so the unknown
        // scheme must end in the toast and still count as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(activity.openExternalLink("whatsapp://send?text=hi"));
        assertEquals("No app can open this", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.handleSpecialUrl("https://example.org/"));
    }

    @Test
    public void theNavBarShowsOnModulePagesAndItsButtonsWork() {
        // Any page other than board shows the bar; HOME and BACK act only by running script in the
        // page.
        bridge.navigationChanged("weather");
        assertEquals(View.VISIBLE, activity.navBar.getVisibility());
        Screen.press(activity, "HOME");
        assertTrue(ScriptLog.ran(web, "if(window.go){go('board')}"));
        Screen.press(activity, "← BACK");
        assertTrue(ScriptLog.ran(web, "history.back()"));
        bridge.navigationChanged("board");
        assertEquals(View.GONE, activity.navBar.getVisibility());
    }

    @Test
    public void closingTheAppAsksFirstThenStopsSpeechAndEndsTheTask() {
        // closeApplication only asks; nothing finishes until KAPAT is pressed in the dialog.
        bridge.closeApplication();
        Screen.press(activity, "KAPAT");
        assertTrue(activity.isFinishing());
        assertTrue(((ShadowTextToSpeech) Shadow.extract(activity.tts)).isStopped());
    }

    @Test
    public void thePageLanguageTakesOnlyTheSixCodes() {
        // The code is trimmed and matched without case, and GR maps to el; an unknown code such as
        // de leaves the earlier language in place.
        bridge.setUiLanguage(" GR ");
        assertEquals("el", activity.injectedLanguage);
        bridge.setUiLanguage("de");
        assertEquals("el", activity.injectedLanguage);
    }

    @Test
    public void speechIsQueuedOnceTheEngineIsReadyAndSpokenAtTheChosenRate() throws Exception {
        SpeechBridge voice = (SpeechBridge) ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface("WhiteCoreVoice");
        // Before the engine reports ready, speak answers with the initialising status.
        assertEquals("initialising", new JSONObject(voice.speak("Wind", "en-GB")).getString("status"));
        ShadowTextToSpeech engine = Shadow.extract(activity.tts);
        // The test fires the init callback itself, then makes en-GB available, so the later speak
        // call reaches the engine.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        voice.setRate(3);
        assertEquals(2.5f, activity.uiScale, 0f);
        assertEquals("{\"ok\":true,\"status\":\"queued\"}", voice.speak("Wind 12 knots", "en-GB"));
        assertEquals("Wind 12 knots", engine.getLastSpokenText());
        assertEquals("stopped", new JSONObject(voice.stop()).getString("status"));
        assertTrue(engine.isStopped());
    }

    @Test
    public void theForecastReachesThePageAndBadCoordinatesAnError() throws Exception {
        HttpServer server = ForecastServer.start(0);
        // Port 0 lets the system pick a free port; the system property points the weather fetch at
        // it.
        System.setProperty("captainsboard.weather.url", "http://localhost:" + server.getAddress().getPort() + "/complete");
        try {
            bridge.fetchWeather(59.91, 10.75, "Oslo");
            Screen.settleUntil(() -> ScriptLog.ran(web, "v18ReceiveWeather("));
            String script = ScriptLog.of(web).get(ScriptLog.of(web).size() - 1);
            // The payload is the text between the call's opening and its last two characters; 18
            // is the length of v18ReceiveWeather(.
            JSONObject weather = new JSONObject(script.substring(script.indexOf("v18ReceiveWeather(") + 18, script.length() - 2));
            assertEquals("Oslo", weather.getString("label"));
            assertFalse(weather.getJSONObject("current").getString("symbol_code").isEmpty());
            assertTrue(weather.getJSONArray("daily").length() >= 5);
            // A latitude of 95 is past the 90 limit, so an error call, not weather, reaches the
            // page.
            bridge.fetchWeather(95, 10, "Nowhere");
            Screen.settleUntil(() -> ScriptLog.ran(web, "v18WeatherError(\"MET Norway: Geçersiz koordinat\")"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theForecastPeriodIsTheShortestThatTheEntryHolds() throws Exception {
        JSONObject six = new JSONObject().put("summary", new JSONObject().put("symbol_code", "rain"));
        JSONObject data = new JSONObject().put("next_12_hours", new JSONObject()).put("next_6_hours", six);
        // Both next_12_hours and next_6_hours are present and the six-hour block wins; with
        // neither, an empty object comes back, not null.
        assertEquals(six, MainActivity.selectForecastPeriod(data));
        assertEquals(0, MainActivity.selectForecastPeriod(new JSONObject()).length());
    }

    @Test
    public void sharingGoesThroughTheChooserAndFilesThroughTheFileProvider() throws Exception {
        // The mail draft goes out as HTML through the chooser.
        bridge.composeEmail("crew@example.org", "Hello");
        assertEquals("text/html", sharedIntent().getType());
        // The spaces around the recipient are trimmed in EXTRA_EMAIL, and the content is read back
        // through the FileProvider URI from the stream extra.
        bridge.shareFile("../crew list.html", "text/html", "<p>crew</p>", " owner@example.org ", "Crew", "List");
        Intent share = sharedIntent();
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.whitecoredsto.captainsboard.fileprovider", file.getAuthority());
        assertEquals("<p>crew</p>", read(activity.getContentResolver().openInputStream(file)));
        assertArrayEquals(new String[]{"owner@example.org"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The draft set here gives the subject and recipient of the next PDF share and is cleared
        // once used, so later shares do not reuse it.
        bridge.setMailDraft("owner@example.org", "Report", "Attached");
        activity.sharePdf(new File(activity.getCacheDir(), "acme_generated_pdfs/CaptainsBoard_Form.html"));
        Intent pdf = sharedIntent();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("Report", pdf.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"owner@example.org"}, pdf.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(activity.mailDraft);
    }

    @Test
    public void geolocationIsGrantedToLocalPagesOnly() {
        boolean[] granted = new boolean[2];
        WebChromeClient chrome = ((ShadowWebView) Shadow.extract(web)).getWebChromeClient();
        // Only the local asset origin is granted; every other origin is refused.
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", (origin, allow, retain) -> granted[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    /**
     * Feeds one LOG console line from the given source and returns whether the chrome client took
     * it.
     */
    private boolean console(String line, String source) {
        WebChromeClient chrome = ((ShadowWebView) Shadow.extract(web)).getWebChromeClient();
        return chrome.onConsoleMessage(new ConsoleMessage(line, source, 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void theLicenceStatusReachesThePageFromLocalConsoleLinesOnly() throws Exception {
        String local = MainActivity.LOCAL_BASE + "index.html";
        // Lines from a page outside the local origin are ignored; the bg variant answers through
        // receiveBackground rather than receiveStatus.
        console("CMB_DSTO_LICENSE:status", "https://example.org/x.js");
        console("CMB_DSTO_LICENSE:status:bg", local);
        Screen.settleUntil(() -> ScriptLog.ran(web, "receiveBackground"));
        String status = ScriptLog.of(web).get(ScriptLog.of(web).size() - 1);
        // With the licence URL on a closed port the status is invalid but still carries this
        // device's id.
        assertTrue(status, status.contains("\"valid\":false") && status.contains("\"hwid\":\"" + activity.deviceId() + "\""));
        assertFalse(ScriptLog.ran(web, "receiveStatus"));
        console("CMB_DSTO_LICENSE:promo", local);
        Screen.settleUntil(() -> ScriptLog.ran(web, "PROMOTION_NOT_AVAILABLE_ON_ANDROID"));

        HttpServer server = LicenceServer.start(0);
        // The licence fetch is pointed at the local server for the refresh, which reports the
        // device as not licensed.
        System.setProperty("captainsboard.licence.url", "http://localhost:" + server.getAddress().getPort() + "/api/licence");
        try {
            console("CMB_DSTO_LICENSE:refresh", local);
            Screen.settleUntil(() -> ScriptLog.ran(web, "\"refresh\":\"DEVICE_NOT_LICENSED\""));
        } finally {
            server.stop(0);
            // Puts back the closed-port URL so later tests never reach the stopped server.
            System.setProperty("captainsboard.licence.url", "http://localhost:9/api/licence");
        }
    }

    @Test
    public void consoleActionsReloadSubscribeAndGreet() {
        String local = MainActivity.LOCAL_BASE + "index.html";
        // The list is taken before the reload and checked after, so it is a live record: the
        // board's first load plus the reload, both of homeUrl.
        List<String> loads = ScriptLog.urls(web);
        assertTrue(console("CMB_DSTO_LICENSE:reload", local));
        assertEquals(List.of(activity.homeUrl, activity.homeUrl), loads);
        // The part after subscribe is plan and language split on the bar, sent on as query
        // parameters of the page that opens.
        console("CMB_DSTO_LICENSE:subscribe:yearly|it", local);
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("yearly", page.getQueryParameter("plan"));
        assertEquals("it", page.getQueryParameter("lang"));
        // Unknown actions are still taken, but they start nothing.
        assertTrue(console("CMB_DSTO_LICENSE:hello", local));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
