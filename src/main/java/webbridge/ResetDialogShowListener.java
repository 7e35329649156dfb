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

    public ResetDialogShowListener(AlertDialog alertDialog, EditText editText, EditText editText2, LoginScreen loginScreen, ContentLoader contentLoader) {
        this.manager = loginScreen;
        this.dialog = alertDialog;
        this.answerField = editText;
        this.pinField = editText2;
        this.callback = contentLoader;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.manager.getClass();
        // Replacing the button's own listener stops the dialog from closing automatically on SAVE.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ResetAnswerListener(this.dialog, this.answerField, this.pinField, this.manager, this.callback));
    }
}
