/*
 * Methods called from page JavaScript. WebView invokes them on a background thread, so each one
 * checks or normalizes its arguments there and hands the UI work to the activity through
 * runOnUiThread. fetchWeather instead starts its own named thread. QrTask, ShareTask and UiTask
 * are each created with an integer code alongside the bridge.
 */
package webbridge;

import android.webkit.JavascriptInterface;

import com.whitecoredsto.captainsboard.MainActivity;

import java.util.Locale;

public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void closeApplication() {
        activity.runOnUiThread(new UiTask(this, 0));
    }

    @JavascriptInterface
    public void composeEmail(String email, String subject) {
        activity.runOnUiThread(new ShareTask(this, email, subject, 0));
    }

    @JavascriptInterface
    public void crewQrError(String message) {
        String text = "QR bağlantısı oluşturulamadı";
        if (message != null) {
            // A null message is replaced by a fixed default; any other message keeps at most its
            // first 280 characters.
            text = message.substring(0, Math.min(message.length(), 280));
        }
        activity.runOnUiThread(new QrTask(this, text, 1));
    }

    @JavascriptInterface
    public void fetchWeather(double latitude, double longitude, String label) {
        new Thread(new WeatherFetchTask(activity, latitude, longitude, label), "Acme-MET-Norway").start();
    }

    @JavascriptInterface
    public void htmlToPdf(String fileName, String html, String rawMode, boolean landscape) {
        // HTML that is null, empty or over 12,000,000 characters is dropped without any reply to
        // the page.
        if (html == null || html.isEmpty() || html.length() > 12000000) {
            return;
        }
        // Only the exact string "share" selects sharing, so "SHARE" or null become "view".
        String mode = "share".equals(rawMode) ? "share" : "view";
        activity.runOnUiThread(new HtmlToPdfTask(this, fileName, html, mode, landscape));
    }

    @JavascriptInterface
    public void navigationChanged(String address) {
        activity.runOnUiThread(new QrTask(this, address, 2));
    }

    @JavascriptInterface
    public void openExternal(String address) {
        activity.runOnUiThread(new QrTask(this, address, 3));
    }

    @JavascriptInterface
    public void previewHtml(String html, String title) {
        activity.runOnUiThread(new ShareTask(this, html, title, 1));
    }

    @JavascriptInterface
    public void setMailDraft(String email, String subject, String body) {
        activity.runOnUiThread(new MailDraftAction(this, email, subject, body));
    }

    @JavascriptInterface
    public void setUiLanguage(String rawLang) {
        // Lower-casing in the root locale keeps the result independent of the device locale, so
        // "IT" stays "it" even under a Turkish locale. "gr" is aliased to "el", so " GR " passes
        // as "el", while "de" is ignored.
        String l = rawLang == null ? "" : rawLang.trim().toLowerCase(Locale.ROOT);
        if ("gr".equals(l)) l = "el";
        if (!l.matches("tr|en|it|fr|es|el")) return;
        activity.runOnUiThread(new QrTask(this, l, 4));
    }

    @JavascriptInterface
    public void shareFile(String fileName, String mimeType, String content, String email, String subject, String text) {
        // Content that is null or over 12,000,000 characters is dropped; the other arguments may
        // be null.
        if (content == null || content.length() > 12000000) return;
        activity.runOnUiThread(new ShareFileTask(this, fileName, mimeType, content, email, subject, text));
    }

    @JavascriptInterface
    public void showCrewQr(String data) {
        activity.runOnUiThread(new QrTask(this, data, 0));
    }
}
