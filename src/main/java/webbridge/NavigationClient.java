package webbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.whitecoredsto.captainsboard.MainActivity;

import org.json.JSONObject;

public final class NavigationClient extends WebViewClient {
  /**
   * Fixed at construction: 0 gives the plain link handling and any other value the routing
   * handling, while only 1 turns on the board page hooks in onPageFinished.
   */
  public final int mode;
  public final MainActivity activity;

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    switch (mode) {
      case 0:
        return MainActivity.serveLocalAsset(activity, request.getUrl());
      default:
        return MainActivity.serveLocalAsset(activity, request.getUrl());
    }
  }

  /**
   * Returning true cancels the WebView's own load of the URL, and false lets it load. A URL
   * claimed by handleSpecialUrl always ends as true; in mode 0 the WebView loads the URL itself
   * only when openExternalLink returns false.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    boolean overridden = true;
    switch (mode) {
      case 0: {
        String url = request.getUrl().toString();
        if (!activity.handleSpecialUrl(url)) {
          return activity.openExternalLink(url);
        }
        return overridden;
      }
      default: {
        String url = request.getUrl().toString();
        if (!activity.handleSpecialUrl(url)) {
          if (request.isForMainFrame() && MainActivity.isExternalWebUrl(url)) {
            MainActivity.routeUrl(activity, url);
          } else {
            if (url != null && url.startsWith("file://")) {
              // An empty result means the file URL has no local asset equivalent, so it is handed
              // to openExternalLink instead.
              String localUrl = MainActivity.toLocalAssetUrl(activity, url);
              if (!localUrl.isEmpty()) {
                view.loadUrl(localUrl);
                return overridden;
              }
            }
            overridden = activity.openExternalLink(url);
          }
        }
        return overridden;
      }
    }
  }

  /**
   * The string-only callback used by older WebView versions mirrors the request overload but has
   * no frame information, so every external web URL is routed here.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean overridden = true;
    switch (mode) {
      case 0: {
        if (!activity.handleSpecialUrl(url)) {
          return activity.openExternalLink(url);
        }
        return overridden;
      }
      default: {
        if (!activity.handleSpecialUrl(url)) {
          if (MainActivity.isExternalWebUrl(url)) {
            MainActivity.routeUrl(activity, url);
          } else {
            if (url != null && url.startsWith("file://")) {
              String localUrl = MainActivity.toLocalAssetUrl(activity, url);
              if (!localUrl.isEmpty()) {
                view.loadUrl(localUrl);
                return overridden;
              }
            }
            overridden = activity.openExternalLink(url);
          }
        }
        return overridden;
      }
    }
  }

  public NavigationClient(MainActivity activity, int mode) {
    super();
    this.mode = mode;
    this.activity = activity;
  }

  /** Mode 1 is the main board web view; other modes use the default handling. */
  @Override
  public void onPageFinished(WebView view, String url) {
    switch (mode) {
      case 1:
        onBoardPageFinished(view, url);
        return;
      case 0:
      default:
        super.onPageFinished(view, url);
    }
  }

  /**
   * Injects the board scripts when the home page has loaded, and installs the
   * navigation sync on every finished page.
   */
  private void onBoardPageFinished(WebView view, String url) {
    // Each injected snippet first checks an element id or a window flag, so a second finish of the
    // home page never adds the same script twice.
    if (activity.homeUrl.equals(url)) {
      view.evaluateJavascript("(function(){if(document.getElementById('cmb-v185-script'))return;var s=document.createElement('script');s.id='cmb-v185-script';s.src='config/cmb-v185-android-ui.js';document.head.appendChild(s);})()", null);
      // JSONObject.quote turns the session id into an escaped JS string literal that can be
      // spliced into the script, and install runs only after the script has loaded.
      view.evaluateJavascript("(function(){if(window.__wcV188PdfScript)return;window.__wcV188PdfScript=true;var s=document.createElement('script');s.src='config/cmb-v188-pdf.js';s.onload=function(){if(window.WhiteCorePDFBridgeV188)window.WhiteCorePDFBridgeV188.install(" + JSONObject.quote(activity.sessionId) + ");};document.head.appendChild(s);})()", null);
      view.evaluateJavascript("(function(){if(window.__wcV191PreviewScript)return;window.__wcV191PreviewScript=true;var s=document.createElement('script');s.src='config/cmb-v191-print-preview.js';document.head.appendChild(s);})()", null);
      view.evaluateJavascript("if(window.CMBLoginV179)window.CMBLoginV179.initialize({});", null);
      // Routes guest forms through the native share, owner reports through the
      // native mail draft, and the spoken-report rate through the native voice bridge.
      view.evaluateJavascript("(function(){if(window.__wc2151)return;window.__wc2151=true;var P=window.WhiteCorePlatform;if(!P)return;" +
          "if(typeof P.shareFile==='function'){window.v18NativeGuestMail=function(p){if(!p)return;P.shareFile(String(p.fileName||'CaptainsBoard_Form.html'),'text/html',String(p.content||''),String(p.to||''),String(p.subject||''),String(p.body||''));};}" +
          "var base=window.v18NativeOwnerReport;if(typeof base==='function'&&!base.__wc2151&&typeof P.setMailDraft==='function'){var w=function(p){try{if(p&&p.openOutlook)P.setMailDraft(String(p.mailTo||''),String(p.mailSubject||''),String(p.mailBody||''));}catch(e){}return base.apply(this,arguments);};w.__wc2151=true;window.v18NativeOwnerReport=w;}" +
          "var V=window.CMBAndroidVoice,W=window.WhiteCoreVoice;if(V&&W&&typeof W.setRate==='function'&&!V.__wc2151){var sp=V.speak;V.speak=function(){try{var r=Number(window.CMBBriefSpeed);W.setRate([1,1.5,2].indexOf(r)>=0?r:1);}catch(e){}return sp.apply(V,arguments);};V.__wc2151=true;}})()",
          null);
      // Mirror the captain PIN into the HTML login.
      String pin = activity.loginScreen.newPin;
      // Nothing is sent when no new PIN is set; otherwise the quoted PIN goes to setPin, and the
      // callback receives the evaluation result.
      if (pin != null) {
        view.evaluateJavascript("(async function(){if(!window.CMBCaptainLock)return false;await window.CMBCaptainLock.setPin(" + JSONObject.quote(pin) + ");return true;})()",
            new JsResultCallback(this));
      }
    }

    // A window flag limits this to one install per page. A MutationObserver on class changes then
    // reports the id of the element with class page and active, or 'board' when there is none, to
    // navigationChanged, but only when it differs from the last id sent.
    view.evaluateJavascript("(function(){if(window.__wcV53NavInstalled)return;window.__wcV53NavInstalled=true;var last='';function sync(){var x=document.querySelector('.page.active');var id=x?x.id:'board';if(id!==last){last=id;if(window.WhiteCorePlatform)window.WhiteCorePlatform.navigationChanged(id);}}new MutationObserver(sync).observe(document.body,{subtree:true,attributes:true,attributeFilter:['class']});sync();})()", null);
  }
}
