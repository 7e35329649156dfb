/*
 * Builds a licence status or promotion result as JSON on a worker thread and delivers it to the
 * web page by running a script on the UI thread. The script calls the chosen callback on
 * window.CMBSubscriptionLicense and on window.DSTOSubscription when each exists, and swallows any
 * page error.
 */
package webbridge;

import com.whitecoredsto.captainsboard.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/** MainActivity background worker. */
public final class LicenseStatusPusher implements Runnable {
    public final MainActivity activity;
    public final boolean promotion;
    public final boolean fetchToken;
    public final boolean background;

    public LicenseStatusPusher(MainActivity activity, boolean promotion, boolean fetchToken, boolean background) {
        this.activity = activity;
        this.promotion = promotion;
        this.fetchToken = fetchToken;
        this.background = background;
    }

    @Override
    public final void run() {
        String callback;
        String json;
        if (this.promotion) {
            callback = "receivePromotionResult";
            json = "{\"ok\":false,\"error\":\"PROMOTION_NOT_AVAILABLE_ON_ANDROID\"}";
        } else {
            // The online check runs only when a token fetch is requested, allowing 6000 ms in
            // background and 12000 ms in foreground; a non-null result is reported as refresh.
            String refresh = this.fetchToken ? activity.checkLicenceOnline(this.background ? 6000 : 12000) : null;
            LicenseState state = activity.evaluateLicence();
            String hwid = activity.deviceId();
            // The map keeps insertion order, and several keys take values from differently named
            // LicenseState fields, such as remaining_days from issuedAt.
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("available", Boolean.TRUE);
            status.put("valid", state.licensed);
            status.put("reason", state.status);
            status.put("remaining_days", state.issuedAt);
            status.put("warning", state.cached);
            status.put("server_status", state.detail);
            if (state.payload != null) {
                status.put("payload", state.payload);
            }
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("platform", "ANDROID");
            device.put("hwid", hwid);
            status.put("device", device);
            status.put("server_state", LicenseUtils.getString(state.payload, "state"));
            status.put("server_configured", Boolean.TRUE);
            if (refresh != null) {
                status.put("refresh", refresh);
            }
            json = LicenseUtils.toCanonicalJson(status);
            // Background pushes go to receiveBackground, foreground ones to receiveStatus.
            callback = this.background ? "receiveBackground" : "receiveStatus";
        }
        String script = "(function(d){try{var a=window.CMBSubscriptionLicense,b=window.DSTOSubscription;if(a&&a." + callback + ")a." + callback + "(d);if(b&&b." + callback + ")b." + callback + "(d);}catch(_){}})(" + json + ");";
        activity.runOnUiThread(new ScriptDispatchTask(activity, script, 1));
    }
}
