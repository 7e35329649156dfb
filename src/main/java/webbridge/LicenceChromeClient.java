package webbridge;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.whitecoredsto.captainsboard.MainActivity;

/**
 * WebChromeClient with two variants picked by {@code mode}. Mode 1 routes JS console lines prefixed
 * {@code CMB_DSTO_LICENSE:} back to the native licensing logic, opens popup windows in the preview
 * WebView and grants geolocation to local asset pages; mode 0 closes the preview when the page closes its window.
 */
public final class LicenceChromeClient extends WebChromeClient {

    public final MainActivity activity;
    public final int mode;

    /**
     * Creates the client for the given variant (0 = preview window, 1 = main page).
     * @param activity owning activity
     * @param mode variant selector
     */
    public LicenceChromeClient(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override public void onCloseWindow(WebView window) {
        if (mode == 0) activity.closePreview();
        else super.onCloseWindow(window);
    }

    @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, android.os.Message resultMsg) {
        if (mode != 1) return super.onCreateWindow(view, isDialog, isUser, resultMsg);
        // Returning false means no popup is created, so window.open() in the page gets no window.
        if (activity.rootLayout == null) return false;
        WebView preview = activity.openPreview();
        activity.reportLandscape = false;
        activity.reportTitle = "CaptainsBoard_Report";
        // The popup only attaches once the transport holds the preview and the message is sent.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(preview);
        resultMsg.sendToTarget();
        return true;
    }

    @Override public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        // Only local asset origins are granted, and a null origin is denied; false stops the grant
        // being retained.
        if (mode == 1) callback.invoke(origin, origin != null && MainActivity.isLocalAssetUrl(origin), false);
        else super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override public boolean onConsoleMessage(ConsoleMessage cm) {
        if (mode != 1) return super.onConsoleMessage(cm);
        String line = cm == null ? null : cm.message();
        // Untagged lines and lines of 4000 or more characters get default console handling.
        if (line == null || !line.startsWith("CMB_DSTO_LICENSE:") || line.length() >= 4000)
            return super.onConsoleMessage(cm);
        // Swallow lines whose source page is not accepted.
        String sourceId = cm.sourceId();
        // A null or empty source is still accepted; returning true hides the line from the log.
        if (sourceId != null && !sourceId.isEmpty() && !MainActivity.isLocalAssetUrl(sourceId)) return true;
        // Limit 3 keeps later colons in the field: "CMB_DSTO_LICENSE:subscribe:x|y:z" gives action
        // "subscribe" and field "x|y:z".
        String[] parts = line.split(":", 3);
        String action = parts.length > 1 ? parts[1] : "";
        String field = parts.length > 2 ? Uri.decode(parts[2]) : "";
        if ("hello".equals(action)) return true;     // nothing to do
        if ("reload".equals(action)) { activity.runOnUiThread(new MainTaskRunnable(activity, 1)); return true; }
        if ("subscribe".equals(action)) {
            // field is split at the first '|' into the two arguments.
            int bar = field.indexOf('|');
            // With no '|', the whole field is the first argument and the second is "".
            activity.openSubscriptionPage(bar >= 0 ? field.substring(0, bar) : field,
                    bar >= 0 ? field.substring(bar + 1) : "");
            return true;
        }
        // Any other action re-checks the licence state on a background thread.
        final boolean promo = "promo".equals(action);
        final boolean page = "refresh".equals(action);
        // Matches only when the decoded field is exactly "bg".
        final boolean bg = "bg".equals(field);
        // An empty or unknown action also arrives here, with promo and page both false.
        new Thread(new LicenseStatusPusher(activity, promo, page, bg), "Acme-Licence-Bridge").start();
        return true;
    }
}
