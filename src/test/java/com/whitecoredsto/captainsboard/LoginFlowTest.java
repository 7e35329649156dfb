/*
 * Tests the flow from language choice through the captain login to the board, mostly through
 * Screen's text-based press, type and find helpers. The helpers build the starting states.
 * enableLogin sends the page's enable message straight to loginScreen.handleMessage. pinScreen
 * puts an activity past the licence with login enabled and starts the app flow. login types into
 * the PIN field, found by its hint, and presses LOGIN. servedHome reads the home page the way
 * serveLocalAsset serves it. Board checks go through ShadowWebView for loaded URLs and JavaScript
 * interfaces and through ScriptLog for the scripts the app evaluated. Tests that wait for content
 * to load use Screen.settleUntil until mainWebView is non-null.
 */
package com.whitecoredsto.captainsboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import webbridge.JsMessageBridge;
import webbridge.PdfBridge;
import webbridge.SpeechBridge;
import webbridge.WebAppBridge;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * The PIN field is found by this English hint, so tests that use login need the English login
     * screen.
     */
    private static final String PIN_HINT = "Captain PIN (4 digits)";

    private static void enableLogin(MainActivity activity) throws Exception {
        // Turns login on with PIN 1234 and recovery answer Wind; the tests later type these
        // values.
        activity.loginScreen.handleMessage(new JSONObject(
                "{\"action\":\"enable\",\"pin\":\"1234\",\"question\":\"Boat?\",\"answer\":\"Wind\",\"lang\":\"en\"}"));
    }

    private static MainActivity pinScreen() throws Exception {
        MainActivity activity = Screen.behindLicence().get();
        enableLogin(activity);
        // Started after enableLogin, so the flow shows the PIN login instead of the plain ENTER
        // screen.
        activity.beginAppFlow();
        return activity;
    }

    private static void login(MainActivity activity, String pin) {
        Screen.type(activity, PIN_HINT, pin);
        Screen.press(activity, "LOGIN");
    }

    private static String servedHome(MainActivity activity) throws Exception {
        // Asks serveLocalAsset for the response to homeUrl, decodes its stream as UTF-8 and closes
        // it afterwards.
        try (InputStream in = MainActivity.serveLocalAsset(activity, Uri.parse(activity.homeUrl)).getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theLanguageScreenComesFirstThenTheLoginInThatLanguage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No language is stored on a fresh build, so the flow opens on the language screen;
        // choosing French gives the French login labels.
        activity.beginAppFlow();
        Screen.press(activity, "Français");
        assertTrue(Screen.texts(activity).containsAll(List.of("ACCÈS CAPITAINE", "ENTRER")));
    }

    @Test
    public void enterWithoutPinShowsTheBoardPageWithItsScriptsAndBridges() throws Exception {
        MainActivity activity = Screen.board();
        assertEquals(MainActivity.LOCAL_BASE + "index.html", activity.homeUrl);
        ShadowWebView web = Shadow.extract(activity.mainWebView);
        assertEquals(activity.homeUrl, web.getLastLoadedUrl());
        // The board root is the first child of the content frame, so setContentView received
        // rootLayout.
        assertSame(activity.rootLayout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(web.getJavascriptInterface("WhiteCorePlatform") instanceof WebAppBridge);
        assertTrue(web.getJavascriptInterface("WhiteCoreVoice") instanceof SpeechBridge);
        assertTrue(web.getJavascriptInterface("WhiteCorePDF") instanceof PdfBridge);
        assertTrue(web.getJavascriptInterface("CMBNativeLogin") instanceof JsMessageBridge);
        File config = new File(activity.getFilesDir(), "board/config");
        // Each script must exist under board/config, and onPageFinished is fired again for each
        // one before ScriptLog looks for its path among the evaluated scripts.
        for (String script : new String[]{"cmb-v185-android-ui.js", "cmb-v188-pdf.js", "cmb-v191-print-preview.js"}) {
            assertTrue(script, new File(config, script).isFile());
            web.getWebViewClient().onPageFinished(activity.mainWebView, activity.homeUrl);
            assertTrue(script, ScriptLog.ran(activity.mainWebView, "config/" + script));
        }
        // The install call carries the activity's session id as a quoted string.
        assertTrue(ScriptLog.ran(activity.mainWebView, "install(\"" + activity.sessionId + "\")"));
        // The served home page declares the chosen language, English here.
        assertTrue(servedHome(activity).contains("<html lang=\"en\">"));
        assertEquals("en", activity.injectedLanguage);
    }

    @Test
    public void thePinLoginRefusesAWrongPinAndOpensOnTheRightOne() throws Exception {
        MainActivity activity = pinScreen();
        // A wrong PIN sets an error on the field and clears its text.
        login(activity, "0000");
        EditText pin = (EditText) Screen.find(activity, PIN_HINT);
        assertEquals("Wrong username or PIN", pin.getError().toString());
        assertEquals("", pin.getText().toString());
        Screen.type(activity, "Username", "someone");
        // The right PIN with an unknown username does not open the board, so mainWebView stays
        // null.
        login(activity, "1234");
        assertNull(activity.mainWebView);
        // The username padded with spaces is still accepted together with the right PIN.
        Screen.type(activity, "Username", " KAPTAN ");
        login(activity, "1234");
        Screen.settleUntil(() -> activity.mainWebView != null);
    }

    @Test
    public void fiveWrongPinsLockTheLoginForThirtySeconds() throws Exception {
        MainActivity activity = pinScreen();
        // After five wrong PINs the right PIN is refused with a wait message.
        for (int i = 0; i < 5; i++) {
            login(activity, "0000");
        }
        login(activity, "1234");
        assertEquals("Wait 30 seconds", ((EditText) Screen.find(activity, PIN_HINT)).getError().toString());
        assertNull(activity.mainWebView);
        // Moving the shadow clock past 30 seconds ends the lock without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        login(activity, "1234");
        Screen.settleUntil(() -> activity.mainWebView != null);
    }

    @Test
    public void forgotPinSetsANewPinOnTheRightAnswerAndMirrorsItIntoThePageOnce() throws Exception {
        MainActivity activity = pinScreen();
        Screen.press(activity, "FORGOT PIN");
        // The answer "sea" does not match Wind, so the dialog stays open with an error on the
        // answer field.
        Screen.type(activity, "Your answer", "sea");
        Screen.type(activity, "New 4-digit PIN", "4321");
        Screen.press(activity, "SAVE");
        assertEquals("Invalid answer or PIN", ((EditText) Screen.find(activity, "Your answer")).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // " wind " is accepted against Wind, so the answer check ignores case and surrounding
        // spaces.
        Screen.type(activity, "Your answer", " wind ");
        Screen.press(activity, "SAVE");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The new PIN is stored, and the board then opens.
        assertTrue(activity.loginScreen.verifyPin("4321"));
        Screen.settleUntil(() -> activity.mainWebView != null);

        WebViewClient client = activity.mainWebView.getWebViewClient();
        // The first page load after the reset mirrors the new PIN into the page.
        client.onPageFinished(activity.mainWebView, activity.homeUrl);
        assertTrue(ScriptLog.ran(activity.mainWebView, "CMBCaptainLock.setPin(\"4321\")"));
        // Reporting "true" through JsResultCallback marks the mirror as done; after the log is
        // cleared, the next page load sends no setPin.
        new webbridge.JsResultCallback((webbridge.NavigationClient) client).onReceiveValue("true");
        ScriptLog.of(activity.mainWebView).clear();
        client.onPageFinished(activity.mainWebView, activity.homeUrl);
        assertFalse(ScriptLog.ran(activity.mainWebView, "setPin"));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndEnterTriesAgain() throws Exception {
        MainActivity activity = Screen.behindLicence().get();
        // A plain file where the board content directory belongs makes the content load fail.
        File content = new File(activity.getFilesDir(), "board");
        assertTrue(content.createNewFile());
        Screen.press(activity, "ENTER");
        Screen.settleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The error text is read from the second-to-last text on screen.
        assertTrue(Screen.texts(activity).get(Screen.texts(activity).size() - 2).startsWith("The content could not be loaded"));
        // Kind 2 in UiResultTask cleared resumed and the busy state, so ENTER works again.
        assertFalse(activity.resumed);
        assertFalse(activity.loginScreen.busy);
        ShadowDialog.getLatestDialog().dismiss();
        // With the file deleted, the second ENTER loads and shows the board.
        assertTrue(content.delete());
        Screen.press(activity, "ENTER");
        Screen.settleUntil(() -> activity.mainWebView != null);
    }

    @Test
    public void backFromTheBackgroundTheLoginShowsAgainAndReattachesTheBoardInTheNewLanguage() throws Exception {
        ActivityController<MainActivity> controller = Screen.behindLicence();
        MainActivity activity = controller.get();
        enableLogin(activity);
        activity.beginAppFlow();
        login(activity, "1234");
        Screen.settleUntil(() -> activity.mainWebView != null);
        View board = activity.rootLayout;

        // A full trip to the background and back shows the captain login again over the board.
        controller.pause().stop().restart().start().resume();
        assertTrue(Screen.texts(activity).contains("CAPTAIN LOGIN"));
        // Switching to FR changes the labels and hints before the PIN is typed.
        Screen.press(activity, "FR");
        Screen.type(activity, "Code capitaine (4 chiffres)", "1234");
        Screen.press(activity, "CONNEXION");
        // The same board view is attached again instead of being built anew.
        assertSame(board, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        List<String> loads = ScriptLog.urls(activity.mainWebView);
        // homeUrl was loaded twice: once when the board was built and once more for the new
        // language.
        assertEquals(List.of(activity.homeUrl, activity.homeUrl), loads);
        assertTrue(servedHome(activity).contains("<html lang=\"fr\">"));
        assertEquals("fr", activity.injectedLanguage);

        // A second return keeps French, the language chosen last.
        controller.pause().stop().restart().start().resume();
        assertTrue(Screen.texts(activity).contains("ACCÈS CAPITAINE"));
        Screen.type(activity, "Code capitaine (4 chiffres)", "1234");
        Screen.press(activity, "CONNEXION");
        assertSame(board, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void thePageLoginMessagesAreAppliedAndAnswered() throws Exception {
        MainActivity activity = Screen.board();
        // The bridge is taken from the web view, so messages travel the same path as messages from
        // the page.
        JsMessageBridge bridge = (JsMessageBridge) ((ShadowWebView) Shadow.extract(activity.mainWebView))
                .getJavascriptInterface("CMBNativeLogin");
        // Each reply is evaluated into the page, and ScriptLog finds it by its message field.
        bridge.message("{\"action\":\"enable\",\"pin\":\"2468\",\"question\":\"Q\",\"answer\":\"A\",\"username\":\"cap\"}");
        assertTrue(activity.loginScreen.isLoginEnabled());
        assertTrue(ScriptLog.ran(activity.mainWebView, "\"message\":\"login_enabled\""));
        // A disable with the wrong PIN is refused, and login stays on.
        bridge.message("{\"action\":\"disable\",\"pin\":\"0000\"}");
        assertTrue(activity.loginScreen.isLoginEnabled());
        assertTrue(ScriptLog.ran(activity.mainWebView, "\"message\":\"login_error\""));
        // A pin_updated without current_pin is ignored; with the right current PIN it takes
        // effect.
        bridge.message("{\"action\":\"pin_updated\",\"pin\":\"1111\"}");
        assertTrue(activity.loginScreen.verifyPin("2468"));
        bridge.message("{\"action\":\"pin_updated\",\"pin\":\"1111\",\"current_pin\":\"2468\"}");
        assertTrue(activity.loginScreen.verifyPin("1111"));
        bridge.message("{\"action\":\"status\"}");
        // The last evaluated script is the status reply, wrapped in UiResultTask's guarded
        // nativeResult call.
        String reply = ScriptLog.of(activity.mainWebView).get(ScriptLog.of(activity.mainWebView).size() - 1);
        assertTrue(reply, reply.startsWith("if(window.CMBLoginV179") && reply.contains("\"enabled\":true") && reply.contains("\"username\":\"cap\""));
        // Text that is not JSON gets the invalid_message reply built in UiResultTask's catch.
        bridge.message("not json");
        assertTrue(ScriptLog.ran(activity.mainWebView, "\"message\":\"invalid_message\""));
    }
}
