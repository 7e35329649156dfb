/*
 * Installs ResetAnswerListener on the reset dialog's save button once the dialog is on screen. It
 * passes along the same fields, LoginScreen and ContentLoader it was built with.
 */
package webbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Waits until the dialog is shown, because getButton(BUTTON_POSITIVE) is only available then.
 */
public final class ResetDialogShowListener implements DialogInterface.OnShowListener {
    public final LoginScreen manager;
    public final AlertDialog dialog;
    public final EditText answerField;
    public final EditText pinField;
    public final ContentLoader callback;

    public ResetDialogShowListener(AlertDialog dialog, EditText answerField, EditText pinField, LoginScreen manager, ContentLoader callback) {
        this.manager = manager;
        this.dialog = dialog;
        this.answerField = answerField;
        this.pinField = pinField;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Setting the button's own OnClickListener replaces AlertDialog's handler, so a tap no
        // longer closes the dialog by itself. Only a successful check in ResetAnswerListener
        // dismisses it.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ResetAnswerListener(this.dialog, this.answerField, this.pinField, this.manager, this.callback));
    }
}
