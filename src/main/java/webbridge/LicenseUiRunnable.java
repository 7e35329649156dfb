/*
 * Applies a finished action on the UI thread, with the constructor fixing the kind. Kind 0 turns a
 * licence evaluation into either the app flow or a localized status message with a retry flag.
 * Kind 1 sets a text-to-speech language and speaks a script. The source, data and text fields are
 * shared by both kinds and are cast according to kind.
 */
package webbridge;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

import java.util.Locale;

public final class LicenseUiRunnable implements Runnable {
    public final int kind;
    public final Object source;
    public final Object data;
    public final String text;

    public LicenseUiRunnable(MainActivity activity, LicenseState state, String reason) {
        kind = 0;
        this.source = activity;
        this.data = state;
        this.text = reason;
    }

    public LicenseUiRunnable(SpeechBridge bridge, String language, String script) {
        kind = 1;
        this.source = bridge;
        this.text = language;
        this.data = script;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity)this.source;
                LicenseState state = (LicenseState)this.data;
                String reason = this.text;
                // Cleared before the finishing check so the flag never stays set once this result
                // arrives.
                activity.licenceCheckRunning = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                if (state.licensed) {
                    activity.licenceScreenShown = false;
                    activity.beginAppFlow();
                    break;
                }
                String serverState = LicenseUtils.getString(state.payload, "state");
                boolean hasToken = state.payload != null;
                String status = "";
                boolean retry = true;
                // Checks run in priority order and the first match wins: clock rollback and
                // revocation block retry, expiry allows it, and offline, invalid-response and
                // other failures block it. Example: status LICENSE_EXPIRED with server state
                // trial_expired shows trial_over with retry true.
                if ("CLOCK_ROLLBACK".equals(state.status) || "CLOCK_ROLLBACK".equals(reason)) {
                    status = activity.localizedText("clock");
                    retry = false;
                } else if ("revoked".equals(serverState)) {
                    status = activity.localizedText("revoked");
                    retry = false;
                } else if ("LICENSE_EXPIRED".equals(state.status) && "trial_expired".equals(serverState)) {
                    status = activity.localizedText("trial_over");
                    retry = true;
                } else if ("LICENSE_EXPIRED".equals(state.status)) {
                    status = activity.localizedText("expired");
                    retry = true;
                } else if ("NO_INTERNET".equals(reason)) {
                    // Without a token payload the first-run offline message is shown instead of
                    // the offline-required one.
                    status = activity.localizedText(hasToken ? "offline_required" : "first_offline");
                    retry = false;
                } else if ("INVALID_RESPONSE".equals(reason) || "INVALID_LICENSE".equals(state.status)) {
                    status = activity.localizedText("invalid_response");
                    retry = false;
                } else {
                    status = activity.localizedText("server_error");
                    retry = false;
                }
                activity.setLicenceStatus(status, false, retry);
                break;
            }
            default: {
                SpeechBridge bridge = (SpeechBridge)this.source;
                String language = this.text;
                String script = (String)this.data;
                try {
                    // A null language falls back to en-GB.
                    Locale locale = Locale.forLanguageTag(language == null ? "en-GB" : language);
                    int result = bridge.activity.tts.setLanguage(locale);
                    // A missing or unsupported language shows a toast and skips speaking.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(bridge.activity, "Ses dili tablette kurulu de\u011fil: " + language, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Speech rate scales with the UI scale, e.g. a uiScale of 1.2 gives 0.95 × 1.2
                    // = 1.14.
                    bridge.activity.tts.setSpeechRate(0.95f * bridge.activity.uiScale);
                    // QUEUE_FLUSH drops anything still queued, so each briefing replaces the
                    // previous one.
                    bridge.activity.tts.speak(script == null ? "" : script, TextToSpeech.QUEUE_FLUSH, null, "captains_board_briefing");
                } catch (Exception error) {
                    Toast.makeText(bridge.activity, "Ses hatas\u0131: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
