/*
 * Accepts page messages through a JavaScript-callable method, drops null ones and those over 4000
 * characters, and posts the rest to the activity's UI thread as a kind-3 UiResultTask.
 */
package webbridge;

import android.webkit.JavascriptInterface;

import com.whitecoredsto.captainsboard.MainActivity;

// Bridge that hands page messages to the UI thread.
public final class JsMessageBridge {
  public final MainActivity activity;
  public JsMessageBridge(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public void message(String msg) {
    if (msg == null || msg.length() > 4000) return;
    // Posting is needed because JavascriptInterface calls arrive on a background thread rather
    // than the UI thread.
    activity.runOnUiThread(new UiResultTask(this, msg, 3));
  }
}
