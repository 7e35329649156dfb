package webbridge;

import android.webkit.ValueCallback;

/** Callback for evaluateJavascript(); a "true" result clears the language gate's new PIN. */
public final class JsResultCallback implements ValueCallback<String> {
    public final NavigationClient bridge;

    /**
     * Creates the callback tied to the given bridge.
     * @param bridge the bridge whose activity owns the language gate
     */
    public JsResultCallback(NavigationClient bridge) { this.bridge = bridge; }

    @Override public void onReceiveValue(String value) {
        // The result is JSON-encoded, so a JS string "true" arrives as "\"true\"" and does not
        // match.
        if ("true".equals(value)) bridge.activity.languageGate.newPin = null;
    }
}
