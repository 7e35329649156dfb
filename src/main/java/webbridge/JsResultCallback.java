package webbridge;

import android.webkit.ValueCallback;

/** Callback for evaluateJavascript(); a "true" result clears the login screen's new PIN. */
public final class JsResultCallback implements ValueCallback<String> {
    public final NavigationClient client;

    /**
     * Creates the callback tied to the given client.
     * @param client the client whose activity owns the login screen
     */
    public JsResultCallback(NavigationClient client) { this.client = client; }

    @Override public void onReceiveValue(String value) {
        // The result is JSON-encoded, so a JS string "true" arrives as "\"true\"" and does not
        // match.
        if ("true".equals(value)) client.activity.loginScreen.newPin = null;
    }
}
