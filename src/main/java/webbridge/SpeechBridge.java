package webbridge;

import android.webkit.JavascriptInterface;

import com.whitecoredsto.captainsboard.MainActivity;

public final class SpeechBridge {
    public final MainActivity activity;

    public SpeechBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public void setRate(double rate) {
        MainActivity mainActivity = this.activity;
        // The value is clamped to 0.5–2.5, so 3.0 is stored as 2.5. It is written to uiScale.
        double clamped = Math.max(0.5d, Math.min(2.5d, rate));
        mainActivity.uiScale = (float) clamped;
    }

    @JavascriptInterface
    public String speak(String text, String langCode) {
        MainActivity mainActivity = this.activity;
        // Returns "initialising" until tts exists and ready is set.
        if (mainActivity.tts == null || !mainActivity.ready) {
            return MainActivity.jsonResult(mainActivity, false, "initialising");
        }
        // Speech runs later on the UI thread, so "queued" does not mean it was spoken.
        mainActivity.runOnUiThread(new LicenseUiRunnable(this, langCode, text));
        return MainActivity.jsonResult(mainActivity, true, "queued");
    }

    @JavascriptInterface
    public String stop() {
        this.activity.runOnUiThread(new UiTask(this, 1));
        MainActivity mainActivity = this.activity;
        // Returns at once, without waiting for the queued stop to run.
        return MainActivity.jsonResult(mainActivity, true, "stopped");
    }
}
