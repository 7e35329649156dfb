/*
 * Runs on the UI thread after WebAppBridge.htmlToPdf posts it. It shows a "preparing" toast,
 * builds a hidden WebView, records it as activity.overlayWebView and loads the HTML into it. A
 * PageLoadClient receives that WebView's load callbacks, along with the file name, orientation,
 * mode, a shared done flag and a StateApplyTask built from the same HTML.
 */
package webbridge;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

public final class HtmlToPdfTask implements Runnable {
    public final WebAppBridge bridge;
    public final String fileName;
    public final String html;
    public final String mode;
    public final boolean landscape;

    public HtmlToPdfTask(WebAppBridge bridge, String fileName, String html, String mode, boolean landscape) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.html = html;
        this.mode = mode;
        this.landscape = landscape;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity = this.bridge.activity;
        Toast.makeText(activity, activity.label("preparing"), Toast.LENGTH_SHORT).show();
        activity.destroyOverlayWebView();
        // Invisible WebView placed behind the main layout to render the page
        WebView webView = new WebView(activity);
        activity.overlayWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page may run script, but it gets no DOM storage and cannot load file or content
        // URIs.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setAlpha(0.0f);
        // A one-element array gives PageLoadClient a mutable flag that is shared by reference.
        final boolean[] done = {false};
        final StateApplyTask stateApplyTask = new StateApplyTask(activity, this.fileName, this.landscape, this.html);
        webView.setWebViewClient(new PageLoadClient(activity, done, this.fileName, this.landscape, this.mode, stateApplyTask));
        ViewGroup viewGroup = activity.rootLayout;
        if (viewGroup != null) {
            // Index 0 puts the WebView beneath the other children and alpha 0 hides it. Without a
            // root layout the WebView still loads, but it is not attached.
            viewGroup.addView(webView, 0, new FrameLayout.LayoutParams(activity.dp(420), activity.dp(560)));
        }
        webView.loadDataWithBaseURL(MainActivity.LOCAL_BASE, this.html, "text/html", "UTF-8", null);
    }
}
