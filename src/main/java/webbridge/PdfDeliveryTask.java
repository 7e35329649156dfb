/*
 * Delivers a written PDF once the overlay that produced it is no longer needed. A null file means
 * the write failed and brings a failure toast. The action "share" goes to sharePdf, and any other
 * action opens the in-app viewer.
 */
package webbridge;

import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

import java.io.File;

/** Runnable: destroy the overlay helper, then show the viewer or share sheet. */
public final class PdfDeliveryTask implements Runnable {
  public final MainActivity activity;
  public final WebView webView;
  public final File file;
  public final String label;
  public final Runnable onDone;
  public final String action;

  public PdfDeliveryTask(MainActivity activity, WebView webView, File file, String label,
                         Runnable onDone, String action) {
    this.activity = activity;
    this.webView = webView;
    this.file = file;
    this.label = label;
    this.onDone = onDone;
    this.action = action;
  }

  @Override
  public void run() {
    // Only the overlay this task was built with is destroyed. That happens before the finishing
    // check, so the overlay is released even when the activity is closing.
    if (activity.overlayWebView == webView) {
      activity.destroyOverlayWebView();
    }
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    if (file == null) {
      Log.w("WHITECORE_PDF", "PDF write failed: " + label);
      Toast.makeText(activity, activity.label("failed"), Toast.LENGTH_LONG).show();
      if (onDone != null) {
        onDone.run();
      }
    } else if ("share".equals(action)) {
      activity.sharePdf(file);
    } else {
      // A viewer failure is reported the same way as a failed write.
      try {
        activity.showPdfViewer(file);
      } catch (Exception error) {
        Toast.makeText(activity, activity.label("failed"), Toast.LENGTH_LONG).show();
        if (onDone != null) {
          onDone.run();
        }
      }
    }
  }
}
