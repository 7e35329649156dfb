package webbridge;

import android.webkit.WebView;

/** Runnable: prints the overlay once the document has settled, if it is still the current one. */
public final class DeferredLoadTask implements Runnable {
  public final PageLoadClient owner;
  public final WebView webView;
  public final String url;
  public final boolean reload;
  public final String tag;
  public final StateApplyTask state;

  public DeferredLoadTask(PageLoadClient owner, WebView webView, String url, boolean reload2, String tag2, StateApplyTask state2) {
    this.owner = owner;
    this.webView = webView;
    this.url = url;
    this.reload = reload2;
    this.tag = tag2;
    this.state = state2;
  }

  @Override
  public void run() {
    // By the time this runs the overlay may have been replaced or destroyed. Printing happens only
    // while this web view is still the current overlay.
    if (owner.activity.overlayWebView == webView) {
      owner.activity.printToPdf(webView, url, reload, tag, state);
    }
  }
}
