/*
 * Picks one of three start-up paths by action code. Action 0 shows the licence screen and 2 begins
 * the app flow. Any other code either reattaches an already built root layout or starts a
 * background thread that prepares content through MainTaskRunnable action 0. The resumed flag is
 * set only when that thread starts, so later default calls do nothing while it is true.
 */
package webbridge;

import com.whitecoredsto.captainsboard.MainActivity;

/** Content loading and shell setup. */
public final class ContentLoader {
    public final int action;
    public final MainActivity activity;

    public ContentLoader(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public void show() {
        switch (this.action) {
            case 0: {
                activity.showLicenceScreen();
                break;
            }
            case 2: {
                activity.beginAppFlow();
                break;
            }
            default: {
                if (!activity.resumed) {
                    if (activity.rootLayout != null) {
                        // Reloads the home page only when the language injected into the page
                        // differs from the stored one, so a language change shows on reattach.
                        if (activity.mainWebView != null && activity.injectedLanguage != null && !activity.injectedLanguage.equals(activity.storedLanguage())) {
                            activity.mainWebView.loadUrl(activity.homeUrl);
                        }
                        activity.started = false;
                        activity.stoppedInBackground = false;
                        activity.setContentView(activity.rootLayout);
                        if (activity.mainWebView != null) {
                            activity.mainWebView.requestFocus();
                        }
                        break;
                    }
                    activity.resumed = true;
                    activity.loginScreen.setBusy(true);
                    new Thread(new MainTaskRunnable(activity, 0), "Acmeware-Content-Loader").start();
                }
                break;
            }
        }
    }
}
