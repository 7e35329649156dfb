package webbridge;

import com.whitecoredsto.captainsboard.MainActivity;

/** Runnable: tear down the overlay, store the report state, then show the report. */
public final class StateApplyTask implements Runnable {
  public final MainActivity activity;
  public final String message;
  public final boolean flag;
  public final String target;

  public StateApplyTask(MainActivity activity, String message, boolean flag1, String target2) {
    this.activity = activity;
    this.message = message;
    this.flag = flag1;
    this.target = target2;
  }

  @Override
  public void run() {
    // The overlay is torn down and both fields are stored before showReport runs, so the report
    // sees the new state.
    activity.destroyOverlayWebView();
    activity.reportTitle = message;
    activity.reportBusy = flag;
    activity.showReport(message, target);
  }
}
