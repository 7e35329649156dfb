/*
 * Runs one of two UI actions by kind on an untyped target: kind 0 asks whether to close the app,
 * and any other kind stops text-to-speech.
 */
package webbridge;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;

import com.whitecoredsto.captainsboard.MainActivity;

// UI tasks for the page bridges.
public final class UiTask implements Runnable {
  public final int kind;
  /**
   * Kind 0 needs a WebAppBridge and other kinds a SpeechBridge; any other type fails the cast in
   * run.
   */
  public final Object target;
  public UiTask(Object target, int kind) { this.kind = kind; this.target = target; }
  @Override
  public void run() {
    switch (kind) {
      case 0: { // confirm closing the app
        MainActivity host = ((WebAppBridge) target).activity;
        // The prompt appears only while the activity is not finishing and the main web view shows
        // a local asset page; otherwise the request is dropped.
        if (host.isFinishing() || host.mainWebView == null ||
            host.homeUrl == null || !MainActivity.isLocalAssetUrl(host.mainWebView.getUrl())) return;
        new AlertDialog.Builder(host)
            .setTitle("Captain's Board")
            .setMessage("Captain's Board kapatılsın mı?")
            .setNegativeButton("İPTAL", null)
            .setPositiveButton("KAPAT", new DialogExitListener((WebAppBridge) target, 4))
            .show();
        return;
      }
      default: { // stop speech
        TextToSpeech local = ((SpeechBridge) target).activity.tts;
        // Nothing is stopped when tts is null.
        if (local != null) local.stop();
        return;
      }
    }
  }
}
