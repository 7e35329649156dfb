/*
 * Runs one of two click actions, chosen by mode. Mode 0 checks a typed username and PIN against
 * LoginScreen's stored values and opens the ContentLoader on success. Any other mode writes a
 * bitmap and two text lines to a PDF through CrewQrOverlay and opens it in MainActivity's viewer.
 * The Object fields are cast on every click, so their types must match the mode or onClick throws
 * ClassCastException.
 */
package webbridge;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.whitecoredsto.captainsboard.MainActivity;

import util.CrewQrOverlay;

import java.io.File;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * In mode 0, target is the LoginScreen, value the PIN field, input the username field and
     * extra the ContentLoader. In other modes, target is the CrewQrOverlay, value the Bitmap, and
     * input and extra are the two text lines.
     */
    public final Object target;
    public final Object value;
    public final Object input;
    public final Object extra;

    public ActionClickListener(Object target, Object value, Object input, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.input = input;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0 -> {
                LoginScreen loginScreen = (LoginScreen) this.target;
                if (!loginScreen.busy) {
                    // The deadline is on the elapsedRealtime clock, which wall-clock changes do
                    // not move. A tap before the deadline neither checks credentials nor counts as
                    // an attempt.
                    if (SystemClock.elapsedRealtime() < loginScreen.lastAttemptTime) {
                        ((EditText) this.value).setError(loginScreen.localize("30 saniye bekleyin", "Wait 30 seconds", "Attendez 30 secondes", "Attendi 30 secondi", "Espere 30 segundos", "Περιμένετε 30 δευτερόλεπτα"));
                        return;
                    }
                    String storedUsername = loginScreen.prefs.getString("username", "kaptan");
                    String enteredUsername = ((EditText) this.input).getText().toString();
                    String trimmed = enteredUsername == null ? null : enteredUsername.trim();
                    // equalsIgnoreCase returns false for null. The PIN is checked only when the
                    // name matches, and every failure shows the same message.
                    boolean usernameMatches = storedUsername.equalsIgnoreCase(trimmed);
                    ContentLoader contentLoader = (ContentLoader) this.extra;
                    EditText editText = (EditText) this.value;
                    if (usernameMatches) {
                        if (loginScreen.verifyPin(editText.getText().toString())) {
                            loginScreen.attempts = 0;
                            contentLoader.show();
                            return;
                        }
                    }
                    editText.setText("");
                    editText.setError(loginScreen.localize("Kullanıcı adı veya şifre yanlış", "Wrong username or PIN", "Identifiant ou code incorrect", "Utente o PIN errato", "Usuario o PIN incorrectos", "Λάθος χρήστης ή κωδικός"));
                    // Lock further attempts for 30 seconds after five failures
                    if (++loginScreen.attempts >= 5) {
                        // Example: a fifth failure at elapsedRealtime 100000 sets the deadline to
                        // 130000. ResetAnswerListener uses the same counter and deadline, so
                        // failures there count too.
                        loginScreen.lastAttemptTime = SystemClock.elapsedRealtime() + 30000;
                        loginScreen.attempts = 0;
                    }
                }
            }
            // Reached for every mode except 0. The outer catch reports failures in createPdf or
            // finish(). The inner catch, with a different prefix, reports only a failure to open
            // the viewer, after finish() has already run.
            default -> {
                Bitmap bitmap = (Bitmap) this.value;
                String firstLine = (String) this.input;
                String secondLine = (String) this.extra;
                CrewQrOverlay exporter = (CrewQrOverlay) this.target;
                try {
                    File pdf = exporter.createPdf(bitmap, firstLine, secondLine);
                    exporter.finish();
                    MainActivity mainActivity = exporter.loader.activity;
                    try {
                        mainActivity.showPdfViewer(pdf);
                    } catch (Exception e) {
                        Toast.makeText(mainActivity, "QR PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e2) {
                    Toast.makeText(exporter.activity, "PDF: " + e2.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
