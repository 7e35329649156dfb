/*
 * Methods called from page JavaScript for speech. speak and stop return a JSON status string at
 * once and post the actual work to the UI thread. speak answers "initialising" without queueing
 * while activity.tts is null or activity.ready is false.
 */
package webbridge;

import android.webkit.JavascriptInterface;

import com.whitecoredsto.captainsboard.MainActivity;

public final class SpeechBridge {
    public final MainActivity activity;

    public SpeechBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setRate(double rate) {
        // Clamped to 0.5..2.5 before being stored in uiScale, so 3.0 becomes 2.5.
        double clamped = Math.max(0.5d, Math.min(2.5d, rate));
        activity.uiScale = (float) clamped;
    }

    @JavascriptInterface
    public String speak(String text, String langCode) {
        if (activity.tts == null || !activity.ready) {
            return MainActivity.jsonResult(activity, false, "initialising");
        }
        activity.runOnUiThread(new LicenseUiRunnable(this, langCode, text));
        return MainActivity.jsonResult(activity, true, "queued");
    }

    @JavascriptInterface
    public String stop() {
        activity.runOnUiThread(new UiTask(this, 1));
        return MainActivity.jsonResult(activity, true, "stopped");
    }
}
