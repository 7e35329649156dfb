/*
 * Handles two buttons, chosen by mode: mode 0 opens the ContentLoader unless LoginScreen is busy,
 * and any other mode starts PIN recovery. Recovery first refuses with an OK-only message when
 * isLoginEnabled() is false or no recovery question is stored. Otherwise it builds a dialog
 * holding the question, an answer field and a new-PIN field. Checking those fields is handed to
 * ResetDialogShowListener and ResetAnswerListener, which act on the same LoginScreen and
 * ContentLoader.
 */
package webbridge;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class ResetClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginScreen manager;
    public final ContentLoader callback;

    public ResetClickListener(LoginScreen manager, ContentLoader callback, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0 -> {
                // While LoginScreen is busy, the tap is ignored with no feedback.
                if (!this.manager.busy) {
                    this.callback.show();
                }
            }
            default -> {
                LoginScreen loginScreen = this.manager;
                // Both refusals show the same message, whether login is disabled or only the
                // question is missing.
                if (!loginScreen.isLoginEnabled()) {
                    new AlertDialog.Builder(loginScreen.activity)
                            .setMessage(loginScreen.localize("Kurtarma sorusu tanımlanmamış.", "No recovery question is configured.", "Aucune question de récupération configurée.", "Nessuna domanda di recupero.", "No hay pregunta de recuperación.", "Δεν ορίστηκε ερώτηση ανάκτησης."))
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                SharedPreferences prefs = loginScreen.prefs;
                // getString falls back to an empty string, so a missing key and a stored empty
                // question are treated alike.
                if (prefs.getString("question", "").isEmpty()) {
                    new AlertDialog.Builder(loginScreen.activity)
                            .setMessage(loginScreen.localize("Kurtarma sorusu tanımlanmamış.", "No recovery question is configured.", "Aucune question de récupération configurée.", "Nessuna domanda di recupero.", "No hay pregunta de recuperación.", "Δεν ορίστηκε ερώτηση ανάκτησης."))
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                LinearLayout linearLayout = new LinearLayout(loginScreen.activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(loginScreen.dp(20), loginScreen.dp(12), loginScreen.dp(20), loginScreen.dp(8));
                // The stored question text becomes the dialog's first row, shown above the answer
                // field it belongs to.
                linearLayout.addView(loginScreen.createLabel(prefs.getString("question", ""), 15, LoginScreen.NAVY));
                loginScreen.addSpacer(linearLayout, 10);
                EditText answerField = loginScreen.createTextField(false, loginScreen.localize("Cevabınız",
                        "Your answer", "Votre réponse", "La tua risposta", "Tu respuesta", "Η απάντησή σας"));
                linearLayout.addView(answerField);
                loginScreen.addSpacer(linearLayout, 10);
                EditText pinField = loginScreen.createTextField(true, loginScreen.localize("Yeni 4 haneli PIN",
                        "New 4-digit PIN", "Nouveau code à 4 chiffres", "Nuovo PIN a 4 cifre", "Nuevo PIN de 4 dígitos", "Νέος 4ψήφιος κωδικός"));
                // LengthFilter only stops typing past four characters. Shorter or non-digit
                // entries are rejected later by ResetAnswerListener's pattern check.
                pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                linearLayout.addView(pinField);
                // With a null listener, CANCEL simply closes the dialog through AlertDialog's
                // default handling and changes no state.
                AlertDialog dialog = new AlertDialog.Builder(loginScreen.activity)
                        .setTitle(loginScreen.localize("Kaptan şifresini sıfırla", "Reset captain PIN", "Réinitialiser le code", "Reimposta PIN", "Restablecer PIN", "Επαναφορά κωδικού"))
                        .setView(linearLayout)
                        .setNegativeButton(loginScreen.localize("VAZGEÇ", "CANCEL", "ANNULER", "ANNULLA", "CANCELAR", "ΑΚΥΡΟ"), null)
                        .setPositiveButton(loginScreen.localize("KAYDET", "SAVE", "ENREGISTRER", "SALVA", "GUARDAR", "ΑΠΟΘΗΚΕΥΣΗ"), null)
                        .create();
                // The positive button is wired up on show so that a failed check does not close the dialog
                dialog.setOnShowListener(new ResetDialogShowListener(dialog, answerField, pinField, loginScreen, this.callback));
                // show() fires the OnShowListener, so the save handler is installed before the
                // user can tap the button.
                dialog.show();
            }
        }
    }
}
