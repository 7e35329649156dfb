/*
 * Holds everything printToPdf needs, fixed when the task is made, so the task can be posted and
 * run later against the activity reached through owner. run compares references only. A task whose
 * web view is no longer overlayWebView does nothing, and its onDone is then never passed on.
 */
package webbridge;

import android.webkit.WebView;

/** Runnable: prints the overlay once the document has settled, if it is still the current one. */
public final class DeferredPrintTask implements Runnable {
  public final PageLoadClient owner;
  public final WebView webView;
  public final String fileName;
  public final boolean landscape;
  public final String action;
  /**
   * Handed to printToPdf unchanged; this class never calls it itself.
   */
  public final StateApplyTask onDone;

  public DeferredPrintTask(PageLoadClient owner, WebView webView, String fileName, boolean landscape, String action, StateApplyTask onDone) {
    this.owner = owner;
    this.webView = webView;
    this.fileName = fileName;
    this.landscape = landscape;
    this.action = action;
    this.onDone = onDone;
  }

  @Override
  public void run() {
    // By the time this runs the overlay may have been replaced or destroyed. Printing happens only
    // while this web view is still the current overlay.
    if (owner.activity.overlayWebView == webView) {
      owner.activity.printToPdf(webView, fileName, landscape, action, onDone);
    }
  }
}
