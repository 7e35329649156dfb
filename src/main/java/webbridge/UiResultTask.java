/*
 * Dispatches on kind and casts source and data to the types that kind implies. Kinds 1 and 2 take
 * the MainActivity itself. Kind 3 takes a JsMessageBridge and a JSON string. Any other kind takes
 * a PdfBridge and a File. A wrong pairing ends in a ClassCastException inside run. showBoard
 * builds the board view tree, wires its web view to four JavaScript bridges and publishes the
 * views and a CrewQrOverlay on the activity. Only after that does it load the home page and make
 * it the content view.
 */
package webbridge;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

import org.json.JSONObject;

import java.io.File;

import util.CrewQrOverlay;

/**
 * UI-thread results of the app's background work: 1 content ready, 2 content failed,
 * 3 a login message from the page, 4 a PDF the page saved.
 */
public final class UiResultTask implements Runnable {
    public final Object source;
    public final Object data;
    public final int kind;

    public UiResultTask(Object source, Object data, int kind) {
        this.source = source;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                showBoard((MainActivity) source);
                break;
            case 2: {
                MainActivity activity = (MainActivity) source;
                // The user can press the login button again.
                activity.resumed = false;
                activity.loginScreen.setBusy(false);
                // data must be the Exception here; a null message is shown as "null" by the string
                // concatenation.
                activity.showMessageDialog(activity.label("load_failed") + ": " + ((Exception) data).getMessage());
                break;
            }
            case 3: {
                MainActivity activity = ((JsMessageBridge) source).activity;
                JSONObject reply;
                try {
                    // Any failure, from unparsable JSON to handleMessage throwing, becomes a reply
                    // with ok false, so the page still gets an answer while a main web view
                    // exists.
                    reply = activity.loginScreen.handleMessage(new JSONObject((String) data));
                } catch (Exception e) {
                    reply = new JSONObject();
                    try {
                        // JSONObject.put declares JSONException, hence the empty catch;
                        // String.valueOf turns a null message into "null".
                        reply.put("ok", false).put("message", "invalid_message").put("error", String.valueOf(e.getMessage()));
                    } catch (Exception ignored) {
                    }
                }
                if (activity.mainWebView != null) {
                    // The reply's JSON text is spliced in as an object literal; the guard makes
                    // this a no-op when the page has not defined the receiver.
                    activity.mainWebView.evaluateJavascript("if(window.CMBLoginV179&&window.CMBLoginV179.nativeResult)window.CMBLoginV179.nativeResult(" + reply + ");", null);
                }
                break;
            }
            // Kind 4 and any other unlisted value land here.
            default: {
                MainActivity activity = ((PdfBridge) source).activity;
                try {
                    activity.showPdfViewer((File) data);
                } catch (Exception e) {
                    // A viewer failure becomes a long toast instead of escaping run on the UI
                    // thread.
                    Toast.makeText(activity, "PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /** The board: the native nav bar over the web view that shows the prepared content. */
    private static void showBoard(MainActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout navBar = activity.toolbar(column);
        // The nav bar starts hidden; its two buttons pass the codes 5 and 6 to toolbarButton.
        navBar.setVisibility(View.GONE);
        activity.toolbarButton(navBar, activity.label("back"), 5);
        activity.toolbarButton(navBar, activity.label("home"), 6);

        WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new NavigationClient(activity, 1));
        webView.setWebChromeClient(new LicenceChromeClient(activity, 1));
        // The page calls these four global names; tests look the bridges up by the same strings.
        webView.addJavascriptInterface(new WebAppBridge(activity), "WhiteCorePlatform");
        webView.addJavascriptInterface(new SpeechBridge(activity), "WhiteCoreVoice");
        webView.addJavascriptInterface(new PdfBridge(activity), "WhiteCorePDF");
        webView.addJavascriptInterface(new JsMessageBridge(activity), "CMBNativeLogin");
        // A height of 0 with weight 1 lets the web view take all the height the nav bar leaves.
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // These fields are set before loadUrl starts the load, so anything the page reaches during
        // it already finds mainWebView and homeUrl.
        activity.rootLayout = root;
        activity.navBar = navBar;
        activity.mainWebView = webView;
        activity.crewQrOverlay = new CrewQrOverlay(activity, root, new ContentLoader(activity, 1));
        activity.homeUrl = MainActivity.LOCAL_BASE + "index.html";
        // Records the stored language as it is at the moment the board is built.
        activity.injectedLanguage = activity.storedLanguage();
        webView.loadUrl(activity.homeUrl);
        activity.setContentView(root);
        // The login screen leaves its busy state only once the board is the content view.
        activity.loginScreen.setBusy(false);
        webView.requestFocus();
    }
}
