package webbridge;

import android.webkit.WebView;

import com.whitecoredsto.captainsboard.MainActivity;

import org.json.JSONObject;

/**
 * Runs a script in the main web view: mode 0 delivers weather JSON, mode 1 runs
 * the payload as script, any other mode reports a weather error.
 */
public final class ScriptDispatchTask implements Runnable {
  public final int mode;
  public final MainActivity activity;
  public final String payload;

  public ScriptDispatchTask(MainActivity activity, String payload, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.payload = payload;
  }

  @Override
  public void run() {
    // Mode 0 splices the payload in unquoted, so it must already be a valid script expression. The
    // error mode passes it through JSONObject.quote, so any text becomes a string literal.
    switch (mode) {
      case 0: {
        WebView webView = activity.mainWebView;
        // Without a main web view the message is dropped. The window guards also make the call do
        // nothing if the page has no handler.
        if (webView != null) {
          webView.evaluateJavascript("if(window.v18ReceiveWeather)window.v18ReceiveWeather(" + payload + ");", null);
        }
        break;
      }
      case 1: {
        WebView webView = activity.mainWebView;
        if (webView != null) {
          webView.evaluateJavascript(payload, null);
        }
        break;
      }
      default: {
        WebView webView = activity.mainWebView;
        if (webView != null) {
          webView.evaluateJavascript("if(window.v18WeatherError)window.v18WeatherError(" + JSONObject.quote(payload) + ");", null);
        }
        break;
      }
    }
  }
}
