/*
 * Watches a page load in the overlay web view and, once it finishes, schedules a DeferredPrintTask
 * 500 ms later with the stored file name, orientation, action and completion task.
 */
package webbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.whitecoredsto.captainsboard.MainActivity;

public final class PageLoadClient extends WebViewClient {
  public final boolean[] loadedFlags;
  public final String fileName;
  public final boolean landscape;
  public final String action;
  public final StateApplyTask onDone;
  public final MainActivity activity;

  public PageLoadClient(MainActivity activity, boolean[] loadedFlags, String fileName, boolean landscape, String action,
      StateApplyTask onDone) {
    super();
    this.loadedFlags = loadedFlags;
    this.fileName = fileName;
    this.landscape = landscape;
    this.action = action;
    this.onDone = onDone;
    this.activity = activity;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    return MainActivity.serveLocalAsset(activity, request.getUrl());
  }

  /**
   * All link navigation inside the overlay is cancelled.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return true;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // loadedFlags is a one-element array shared by reference, so only the first finish schedules
    // the task; later finishes, or finishes from a view that is no longer the current overlay, do
    // nothing.
    if (!loadedFlags[0] && view == activity.overlayWebView) {
      loadedFlags[0] = true;
      view.postDelayed(new DeferredPrintTask(this, view, fileName, landscape, action, onDone), 500);
    }
  }
}
