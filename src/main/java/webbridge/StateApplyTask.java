/*
 * Hands a rendered report back to the activity. The overlay is released first, then the title and
 * orientation fields are set before showReport is called with the title and HTML.
 */
package webbridge;

import com.whitecoredsto.captainsboard.MainActivity;

/** Runnable: tear down the overlay, store the report state, then show the report. */
public final class StateApplyTask implements Runnable {
  public final MainActivity activity;
  public final String title;
  public final boolean landscape;
  public final String html;

  public StateApplyTask(MainActivity activity, String title, boolean landscape, String html) {
    this.activity = activity;
    this.title = title;
    this.landscape = landscape;
    this.html = html;
  }

  @Override
  public void run() {
    activity.destroyOverlayWebView();
    activity.reportTitle = title;
    activity.reportLandscape = landscape;
    activity.showReport(title, html);
  }
}
