/*
 * Once the activation dialog is shown, attaches click handlers to its positive (-1) and neutral
 * (-3) buttons, routing them to key activation and QR scanning through MainButtonListener actions
 * 3 and 4.
 */
package webbridge;

import android.content.DialogInterface;

import com.whitecoredsto.captainsboard.MainActivity;

/** Wires the activation dialog buttons once it is shown. */
public final class ActivationDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;

    public ActivationDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.activity.scannerDialog.getButton(-1).setOnClickListener(new MainButtonListener(activity, 3));
        this.activity.scannerDialog.getButton(-3).setOnClickListener(new MainButtonListener(activity, 4));
    }
}
