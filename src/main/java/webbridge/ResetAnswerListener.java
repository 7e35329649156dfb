/*
 * Checks the recovery answer and new PIN entered in the reset dialog and, when both pass, stores
 * the new PIN and opens the ContentLoader. It reads the salt and hash from LoginScreen's
 * preferences. It shares LoginScreen's attempts counter and lockout deadline with the login
 * button, so failures on either screen count toward the same five-try limit.
 */
package webbridge;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class ResetAnswerListener implements View.OnClickListener {
    public final LoginScreen manager;
    public final EditText answerField;
    public final EditText pinField;
    public final AlertDialog dialog;
    public final ContentLoader callback;

    public ResetAnswerListener(AlertDialog dialog, EditText answerField, EditText pinField, LoginScreen manager, ContentLoader callback) {
        this.manager = manager;
        this.answerField = answerField;
        this.pinField = pinField;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        LoginScreen loginScreen = this.manager;
        if (SystemClock.elapsedRealtime() < loginScreen.lastAttemptTime) {
            this.answerField.setError(loginScreen.localize("Biraz bekleyin", "Please wait", "Patientez", "Attendere", "Espere", "Περιμένετε"));
            return;
        }
        String answer = this.answerField.getText().toString();
        SharedPreferences prefs = loginScreen.prefs;
        String salt = prefs.getString("answer_salt", "");
        boolean answerMatches = false;
        // An empty stored salt leaves answerMatches false, so reset is refused until recovery data
        // has been saved.
        if (!salt.isEmpty() && answer != null) {
            // Compare the salted hash of the normalized answer in constant time
            String answerHash = LoginScreen.hashPin(answer.trim().toLowerCase(Locale.ROOT), salt);
            answerMatches = MessageDigest.isEqual(answerHash.getBytes(StandardCharsets.US_ASCII), prefs.getString("answer_hash", "").getBytes(StandardCharsets.US_ASCII));
        }
        // The PIN must be exactly four ASCII digits. The field's length filter only caps input at
        // four, so shorter entries are rejected here. A wrong answer and a bad PIN give the same
        // message.
        if (!answerMatches || !this.pinField.getText().toString().matches("[0-9]{4}")) {
            this.answerField.setError(loginScreen.localize("Cevap veya PIN geçersiz", "Invalid answer or PIN", "Réponse ou code incorrect", "Risposta o PIN non validi", "Respuesta o PIN incorrectos", "Λάθος απάντηση ή PIN"));
            if (++loginScreen.attempts >= 5) {
                loginScreen.lastAttemptTime = SystemClock.elapsedRealtime() + 30000;
                loginScreen.attempts = 0;
            }
            return;
        }
        // The attempts counter is cleared only after savePin runs, and the dialog closes only on
        // this path, so a failed check leaves it open for another try.
        loginScreen.newPin = this.pinField.getText().toString();
        loginScreen.savePin(loginScreen.newPin);
        loginScreen.attempts = 0;
        this.dialog.dismiss();
        this.callback.show();
    }
}
