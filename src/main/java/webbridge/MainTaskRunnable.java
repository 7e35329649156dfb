/*
 * Runs work chosen by an action code. Action 0 prepares and patches the content files and hands
 * the file or the error to UiResultTask on the UI thread. Action 1 reloads the home URL, and
 * action 2 opens a system print job for the preview web view. Any other code checks the licence
 * online and posts the evaluation to LicenseUiRunnable.
 */
package webbridge;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

import java.io.File;

/** Main activity background actions. */
public final class MainTaskRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                try {
                    // Content is patched before the UI is told; UiResultTask code 2 carries the
                    // exception instead of the file.
                    File content = activity.prepareContent();
                    activity.patchContentScripts(content);
                    activity.runOnUiThread(new UiResultTask(activity, content, 1));
                } catch (Exception error) {
                    activity.runOnUiThread(new UiResultTask(activity, error, 2));
                }
                break;
            }
            case 1: {
                if (activity.mainWebView != null && activity.homeUrl != null) {
                    activity.mainWebView.loadUrl(activity.homeUrl);
                }
                break;
            }
            case 2: {
                if (activity.previewWebView != null) {
                    try {
                        PrintManager manager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
                        // Characters other than letters, digits, space, underscore, dot and hyphen
                        // become underscores, and the name is cut to 22 characters;
                        // Captains_Board_Preview is exactly 22, so it passes unchanged.
                        String preparedName = "Captains_Board_Preview".replaceAll("[^a-zA-Z0-9 _.-]", "_");
                        String jobName = preparedName.substring(0, Math.min(22, preparedName.length()));
                        manager.print(jobName, activity.previewWebView.createPrintDocumentAdapter("Captains_Board_Preview"), new PrintAttributes.Builder().build());
                    } catch (Exception printError) {
                        Toast.makeText(activity, "Yazd\u0131rma a\u00e7\u0131lamad\u0131: " + printError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                // The online check waits up to 15000 ms, and its reason string travels with the
                // state so the UI can tell network failures apart.
                String networkReason = activity.checkLicenceOnline(15000);
                LicenseState state = activity.evaluateLicence();
                activity.runOnUiThread(new LicenseUiRunnable(activity, state, networkReason));
                break;
            }
        }
    }
}
