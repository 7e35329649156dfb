package webbridge;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

/**
 * Loads the HTML into an invisible WebView on the UI thread. A PageLoadClient with a
 * StateApplyTask is attached before loading.
 */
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
        String[] keys = MainActivity.LICENCE_SERVER_KEYS;
        MainActivity mainActivity = this.bridge.activity;
        String html = this.html;
        Toast.makeText(mainActivity, mainActivity.label("preparing"), Toast.LENGTH_SHORT).show();
        // The previous overlay is destroyed before the new WebView takes its place in
        // overlayWebView.
        mainActivity.destroyOverlayWebView();
        MainActivity hostActivity = this.bridge.activity;
        // Invisible WebView placed behind the main layout to render the page
        WebView webView = new WebView(hostActivity);
        hostActivity.overlayWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript stays on for the page itself, while DOM storage and file and content access
        // are turned off.
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setAlpha(0.0f);
        // This is a one-element array so the client can flip the flag from its callbacks and share
        // it with this method.
        final boolean[] done = {false};
        final StateApplyTask stateApplyTask = new StateApplyTask(this.bridge.activity, this.fileName, this.landscape, html);
        String pdfName = this.fileName;
        boolean isLandscape = this.landscape;
        webView.setWebViewClient(new PageLoadClient(this.bridge.activity, done, pdfName, isLandscape, this.mode, stateApplyTask));
        ViewGroup viewGroup = hostActivity.rootLayout;
        if (viewGroup != null) {
            // Index 0 puts the view beneath the other children at 420 by 560 dp. If rootLayout is
            // null the view is not added, but loading still starts.
            viewGroup.addView(webView, 0, new FrameLayout.LayoutParams(hostActivity.dp(420), hostActivity.dp(560)));
        }
        // The base URL gives the page an https origin for resolving relative links.
        webView.loadDataWithBaseURL(MainActivity.LOCAL_BASE, html, "text/html", "UTF-8", null);
    }
}
