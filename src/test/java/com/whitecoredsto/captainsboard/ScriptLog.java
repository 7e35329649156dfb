/*
 * Records, per WebView, every URL passed to loadUrl and every script passed to evaluateJavascript,
 * in call order. Each call is then handed on to Robolectric's own shadow, so its behaviour is
 * kept. The static helpers find the shadow of a given view and read those lists, and ran searches
 * the recorded scripts for a substring.
 */
package com.whitecoredsto.captainsboard;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the app runs and address it loads, not only the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    /**
     * Oldest first and never cleared here, so a view's list grows for as long as that view lives
     * in the test.
     */
    public final List<String> scripts = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Recorded before the super call, so the URL is kept even if the parent call throws.
        urls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static List<String> of(WebView view) {
        // The cast throws ClassCastException when the view's shadow is not a ScriptLog. The caller
        // gets the live list, so later calls keep adding to it.
        return ((ScriptLog) Shadow.extract(view)).scripts;
    }

    public static List<String> urls(WebView view) {
        return ((ScriptLog) Shadow.extract(view)).urls;
    }

    /** True once some script the view ran holds the text. */
    public static boolean ran(WebView view, String text) {
        for (String script : of(view)) {
            // This is a plain substring match, so a short text can match an unrelated script. An
            // empty list gives false.
            if (script.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
