/*
 * Drives the app's single activity: on create it evaluates the stored licence token, then shows
 * the language screen or the next stage through ContentLoader, and later lays the board web view,
 * a web preview, a PDF viewer and other layers onto rootLayout. Licence tokens come from an HTTP
 * request keyed by the device id. They must carry a valid signature over LICENCE_SERVER_KEYS and
 * this device's id, and they are kept in the wc_license preferences with a last_seen time that
 * catches clocks set back. The board's files are copied from assets into files/board and served to
 * web views on the asset origin by serveLocalAsset, which writes the stored language into
 * index.html. Report pages are rasterised into A4 bitmaps, written as a minimal PDF by writePdf,
 * then shown, saved or shared. The public fields are state shared with the webbridge helpers,
 * which read and change them across lifecycle callbacks.
 */
package com.whitecoredsto.captainsboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import util.CrewQrOverlay;
import webbridge.ContentLoader;
import webbridge.LicenseState;
import webbridge.LicenseUtils;
import webbridge.LoginScreen;
import webbridge.MailDraftAction;
import webbridge.MainButtonListener;
import webbridge.MainTaskRunnable;
import webbridge.NavigationClient;
import webbridge.LicenceChromeClient;
import webbridge.TrustAnchors;
import webbridge.TtsInitListener;

/**
 * The native shell: language choice, the licence gate and the PIN login, then the board web app
 * served from the prepared content, with its preview, PDF viewer and crew QR overlay.
 */
public class MainActivity extends Activity {
    /** The licence server's Ed25519 public keys (base64). None ship, so no token validates. */
    public static final String[] LICENCE_SERVER_KEYS = {};
    /** Page ids of the board web app that show the native nav bar. */
    public static final String[] ENABLED_MODULES = {"weather"};
    /**
     * Origin and path prefix that serveLocalAsset answers from files/board; the /local/ part must
     * stay in step with the substring(7) there, and toLocalAssetUrl builds addresses on it.
     */
    public static final String LOCAL_BASE = "https://appassets.androidplatform.net/local/";
    private static final String ASSET_HOST = "appassets.androidplatform.net";

    /** Texts by key in the order LoginScreen.localize takes them: tr, en, fr, it, es, el. */
    private static final String[][] TEXTS = {
        {"licence_title", "LİSANS", "LICENCE", "LICENCE", "LICENZA", "LICENCIA", "ΑΔΕΙΑ ΧΡΗΣΗΣ"},
        {"checking", "Lisans kontrol ediliyor…", "Checking the licence…", "Vérification de la licence…", "Verifica della licenza…", "Comprobando la licencia…", "Έλεγχος άδειας…"},
        {"check_again", "TEKRAR KONTROL ET", "CHECK AGAIN", "VÉRIFIER À NOUVEAU", "CONTROLLA DI NUOVO", "COMPROBAR DE NUEVO", "ΝΕΟΣ ΕΛΕΓΧΟΣ"},
        {"activate", "ETKİNLEŞTİR", "ACTIVATE", "ACTIVER", "ATTIVA", "ACTIVAR", "ΕΝΕΡΓΟΠΟΙΗΣΗ"},
        {"subscribe", "ABONE OL", "SUBSCRIBE", "S'ABONNER", "ABBONATI", "SUSCRIBIRSE", "ΣΥΝΔΡΟΜΗ"},
        {"exit", "ÇIKIŞ", "EXIT", "QUITTER", "ESCI", "SALIR", "ΕΞΟΔΟΣ"},
        {"clock", "Cihaz saati geri alınmış. Saati düzeltip uygulamayı yeniden açın.", "The device clock was set back. Correct the clock and reopen the app.", "L'horloge de l'appareil a été reculée. Corrigez l'heure et rouvrez l'application.", "L'orologio del dispositivo è stato riportato indietro. Correggi l'ora e riapri l'app.", "El reloj del dispositivo se atrasó. Corrija la hora y vuelva a abrir la app.", "Το ρολόι της συσκευής γύρισε πίσω. Διορθώστε την ώρα και ανοίξτε ξανά την εφαρμογή."},
        {"revoked", "Bu cihazın lisansı iptal edildi.", "This device's licence was revoked.", "La licence de cet appareil a été révoquée.", "La licenza di questo dispositivo è stata revocata.", "La licencia de este dispositivo fue revocada.", "Η άδεια αυτής της συσκευής ανακλήθηκε."},
        {"trial_over", "Deneme süresi sona erdi. Devam etmek için abone olun.", "The trial has ended. Subscribe to continue.", "L'essai est terminé. Abonnez-vous pour continuer.", "La prova è terminata. Abbonati per continuare.", "La prueba ha terminado. Suscríbase para continuar.", "Η δοκιμή έληξε. Εγγραφείτε για να συνεχίσετε."},
        {"expired", "Lisansın süresi doldu.", "The licence has expired.", "La licence a expiré.", "La licenza è scaduta.", "La licencia ha caducado.", "Η άδεια έχει λήξει."},
        {"offline_required", "Lisansı yenilemek için internet bağlantısı gerekli.", "An internet connection is needed to renew the licence.", "Une connexion Internet est nécessaire pour renouveler la licence.", "Serve una connessione a Internet per rinnovare la licenza.", "Se necesita conexión a Internet para renovar la licencia.", "Απαιτείται σύνδεση στο διαδίκτυο για την ανανέωση της άδειας."},
        {"first_offline", "İlk etkinleştirme için internet bağlantısı gerekli.", "The first activation needs an internet connection.", "La première activation nécessite une connexion Internet.", "La prima attivazione richiede una connessione a Internet.", "La primera activación requiere conexión a Internet.", "Η πρώτη ενεργοποίηση απαιτεί σύνδεση στο διαδίκτυο."},
        {"invalid_response", "Lisans sunucusunun yanıtı geçersiz.", "The licence server's answer is not valid.", "La réponse du serveur de licences n'est pas valide.", "La risposta del server delle licenze non è valida.", "La respuesta del servidor de licencias no es válida.", "Η απάντηση του διακομιστή αδειών δεν είναι έγκυρη."},
        {"server_error", "Lisans sunucusu bu cihaza lisans vermedi.", "The licence server granted no licence to this device.", "Le serveur de licences n'a accordé aucune licence à cet appareil.", "Il server delle licenze non ha concesso una licenza a questo dispositivo.", "El servidor de licencias no concedió una licencia a este dispositivo.", "Ο διακομιστής αδειών δεν χορήγησε άδεια σε αυτή τη συσκευή."},
        {"empty_key", "Etkinleştirme anahtarını girin.", "Enter the activation key.", "Saisissez la clé d'activation.", "Inserisci la chiave di attivazione.", "Introduzca la clave de activación.", "Εισαγάγετε το κλειδί ενεργοποίησης."},
        {"invalid_key", "Etkinleştirme anahtarı geçersiz.", "The activation key is not valid.", "La clé d'activation n'est pas valide.", "La chiave di attivazione non è valida.", "La clave de activación no es válida.", "Το κλειδί ενεργοποίησης δεν είναι έγκυρο."},
        {"load_failed", "İçerik yüklenemedi", "The content could not be loaded", "Impossible de charger le contenu", "Impossibile caricare i contenuti", "No se pudo cargar el contenido", "Δεν ήταν δυνατή η φόρτωση του περιεχομένου"},
        {"preparing", "PDF hazırlanıyor…", "Preparing the PDF…", "Préparation du PDF…", "Preparazione del PDF…", "Preparando el PDF…", "Προετοιμασία PDF…"},
        {"failed", "PDF oluşturulamadı", "The PDF could not be made", "Impossible de créer le PDF", "Impossibile creare il PDF", "No se pudo crear el PDF", "Δεν ήταν δυνατή η δημιουργία του PDF"},
        {"noapp", "Bunu açacak uygulama yok", "No app can open this", "Aucune application ne peut l'ouvrir", "Nessuna app può aprirlo", "Ninguna app puede abrirlo", "Καμία εφαρμογή δεν μπορεί να το ανοίξει"},
        {"share", "Paylaş", "Share", "Partager", "Condividi", "Compartir", "Κοινοποίηση"},
        {"back", "← GERİ", "← BACK", "← RETOUR", "← INDIETRO", "← ATRÁS", "← ΠΙΣΩ"},
        {"home", "ANA SAYFA", "HOME", "ACCUEIL", "HOME", "INICIO", "ΑΡΧΙΚΗ"},
        {"close", "KAPAT", "CLOSE", "FERMER", "CHIUDI", "CERRAR", "ΚΛΕΙΣΙΜΟ"},
        {"browser", "TARAYICI", "BROWSER", "NAVIGATEUR", "BROWSER", "NAVEGADOR", "ΠΕΡΙΗΓΗΤΗΣ"},
        {"save", "KAYDET", "SAVE", "ENREGISTRER", "SALVA", "GUARDAR", "ΑΠΟΘΗΚΕΥΣΗ"},
        {"print", "YAZDIR", "PRINT", "IMPRIMER", "STAMPA", "IMPRIMIR", "ΕΚΤΥΠΩΣΗ"},
    };

    public LoginScreen loginScreen;
    public TextToSpeech tts;
    public boolean ready;
    public float uiScale = 1f;
    /**
     * A random UUID made in every onCreate, so each new activity instance gets a fresh one.
     */
    public String sessionId;

    /**
     * Set by startLicenceCheck to keep a second check thread from starting; this class never
     * clears it.
     */
    public boolean licenceCheckRunning;
    /**
     * Set once the licence screen is built; onRestart then re-runs the check when the user
     * returns.
     */
    public boolean licenceScreenShown;
    public EditText licenceKeyInput;
    public AlertDialog scannerDialog;
    private TextView licenceStatusView;
    private Button checkAgainButton;

    public boolean resumed;
    /**
     * True while a login screen for the running board waits; onRestart sets it, and onStop arms
     * the re-lock only while it is false.
     */
    public boolean started;
    public boolean stoppedInBackground;
    public ViewGroup rootLayout;
    public WebView mainWebView;
    public String homeUrl;
    /** The language the board page shows. */
    public String injectedLanguage;
    public View navBar;

    public WebView previewWebView;
    public WebView overlayWebView;
    public View previewLayout;
    public LinearLayout pdfLayout;
    public File pdfFile;
    public PdfRenderer pdfRenderer;
    public int pdfPageIndex;
    /**
     * Source file for the copy in onActivityResult under request code 7301; taken and cleared
     * there whatever the result.
     */
    public File pendingImportFile;
    public String reportTitle;
    public boolean reportLandscape;
    public CrewQrOverlay crewQrOverlay;
    /** The page's mail draft, put into the next share of a report PDF. */
    public MailDraftAction mailDraft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first: the preferences, localisation and dp sizing used below and by every
        // screen go through it.
        loginScreen = new LoginScreen(this);
        tts = new TextToSpeech(this, new TtsInitListener(this));
        sessionId = UUID.randomUUID().toString();
        // evaluateLicence reads the stored token and, when the clock check passes, moves last_seen
        // forward; its result picks the stage code handed to ContentLoader.
        ContentLoader next = new ContentLoader(this, evaluateLicence().licensed ? 2 : 0);
        // A first run shows the language screen and lets it continue to next; once the language is
        // confirmed, next shows straight away.
        if (!loginScreen.prefs.getBoolean("lang_confirmed", false)) {
            loginScreen.showLanguageScreen(next);
        } else {
            next.show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the licence screen starts a fresh check; startLicenceCheck ignores the call
        // while one is running.
        if (licenceScreenShown) {
            startLicenceCheck();
        }
        // Back from the background with the login on: the login screen shows again, and the
        // right PIN reattaches the same board.
        if (stoppedInBackground && !started && loginScreen.isLoginEnabled()) {
            // Setting started first keeps a second restart from stacking another login screen, and
            // keeps onStop from re-arming while this login waits.
            started = true;
            resumed = false;
            loginScreen.showLoginScreen(new ContentLoader(this, 1));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The board exists and no login for it is waiting: arm the re-lock, after a reattach too.
        if (rootLayout != null && !started) {
            stoppedInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        // Releases the PDF renderer and its file descriptor and removes the viewer before the
        // activity goes.
        closePdfViewer();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The action code depends on whether a PDF viewer or a preview lies over the board;
        // MainButtonListener does the work.
        new MainButtonListener(this, pdfLayout != null || previewLayout != null ? 19 : 5).onClick(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Under 7301 the result carries the destination for pendingImportFile; the field is
        // cleared first so a cancelled or failed pick never reuses it.
        if (requestCode == 7301) {
            File source = pendingImportFile;
            pendingImportFile = null;
            // The copy needs an OK result, a chosen document and a source file; any error while
            // opening or copying ends in the failed toast.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && source != null) {
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    copy(in, out);
                } catch (Exception e) {
                    Toast.makeText(this, label("failed"), Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Any other result goes to the barcode scanner parser, which gives null for requests it
        // did not start; scanned text replaces the key field only while that field exists.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null && licenceKeyInput != null) {
            licenceKeyInput.setText(scan.getContents());
        }
    }

    // ---- licence ----

    public void showLicenceScreen() {
        // Marks the screen as shown so that onRestart re-checks the licence.
        licenceScreenShown = true;
        LoginScreen look = loginScreen;
        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(LoginScreen.NAVY);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(18), dp(22), dp(18), dp(22));
        root.addView(wrap);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(18), dp(24), dp(22));
        card.setBackground(look.roundedBackground(Color.argb(240, 243, 248, 252), 20));
        wrap.addView(card, new LinearLayout.LayoutParams(look.dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(look.createLabel("BLUEWAKE STUDIO™ · CAPTAIN’S BOARD", 15, LoginScreen.NAVY));
        look.addSpacer(card, 10);
        card.addView(look.createLabel(localizedText("licence_title"), 19, LoginScreen.NAVY));
        look.addSpacer(card, 6);
        // Shows the same value that is sent as hwid to the server and compared with the token's
        // hwid.
        card.addView(look.createLabel("HWID: " + deviceId(), 12, Color.rgb(70, 86, 100)));
        look.addSpacer(card, 12);
        licenceStatusView = look.createLabel("", 14, LoginScreen.NAVY);
        card.addView(licenceStatusView);
        look.addSpacer(card, 14);
        // Only the check-again button is kept, so setLicenceStatus can hide and show it.
        checkAgainButton = addLicenceButton(card, "check_again", -1);
        addLicenceButton(card, "activate", 2);
        addLicenceButton(card, "subscribe", 0);
        addLicenceButton(card, "exit", 1);
        setContentView(root);
        // The check starts after the status view exists, so its first status text lands on this
        // screen.
        startLicenceCheck();
    }

    /**
     * Builds a full-width, 50dp licence button with an 8dp gap below; the text is looked up in
     * TEXTS by key, and the action code goes to MainButtonListener.
     */
    private Button addLicenceButton(LinearLayout card, String key, int action) {
        Button button = loginScreen.createButton(localizedText(key));
        button.setOnClickListener(new MainButtonListener(this, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.bottomMargin = dp(8);
        card.addView(button, params);
        return button;
    }

    public void startLicenceCheck() {
        // A call while a check runs is dropped, so repeated restarts start at most one thread
        // while the flag is set.
        if (licenceCheckRunning) {
            return;
        }
        licenceCheckRunning = true;
        setLicenceStatus(localizedText("checking"), true, false);
        // The task runs on a new thread, not the UI thread.
        new Thread(new MainTaskRunnable(this, 3), "Acme-Licence-Check").start();
    }

    public void setLicenceStatus(String message, boolean checking, boolean retry) {
        // Before the licence screen exists the call does nothing; afterwards check-again shows
        // only for a retryable message while no check is running.
        if (licenceStatusView != null) {
            licenceStatusView.setText(message);
            checkAgainButton.setVisibility(retry && !checking ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the licence server for this device's licence and stores a validly signed token.
     * Null on success, else the reason: NO_INTERNET, INVALID_RESPONSE or the server's refusal.
     */
    public String checkLicenceOnline(int timeoutMs) {
        String body;
        HttpURLConnection connection = null;
        try {
            // The server address comes from a system property with a built-in default, and this
            // device's id is added as the hwid query parameter.
            String address = Uri.parse(System.getProperty("captainsboard.licence.url", "https://captainsboard.example/api/licence"))
                    .buildUpon().appendQueryParameter("hwid", deviceId()).build().toString();
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Statuses of 400 and up are read from the error stream so a refusal's body reaches
            // the parsing below; that stream may be null, which leaves the body empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, out);
                }
            }
            body = out.toString("UTF-8");
        } catch (IOException e) {
            return "NO_INTERNET";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        try {
            // A reply with a payload is a token: it is stored raw only if inspectToken accepts it,
            // so a bad signature, wrong hwid, revocation or expiry gives INVALID_RESPONSE and
            // keeps the old token.
            Object answer = LicenseUtils.parseJson(body);
            if (LicenseUtils.payloadOf(answer) != null) {
                if (validateLicenceToken(body) != null) {
                    return "INVALID_RESPONSE";
                }
                getSharedPreferences("wc_license", MODE_PRIVATE).edit().putString("token", body).apply();
                return null;
            }
            // Without a payload the reply is read as an object with an error text. An empty text
            // becomes INVALID_RESPONSE, and a reply that is not an object fails the cast and lands
            // in the catch below.
            String refusal = LicenseUtils.getString((Map) answer, "error");
            return refusal.isEmpty() ? "INVALID_RESPONSE" : refusal;
        } catch (RuntimeException e) {
            return "INVALID_RESPONSE";
        }
    }

    /** The stored token, checked for real. */
    public LicenseState evaluateLicence() {
        SharedPreferences prefs = getSharedPreferences("wc_license", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        // No stored token gives a fresh LicenseState with its default fields, and last_seen is
        // left untouched.
        if (token.isEmpty()) {
            return new LicenseState();
        }
        long now = System.currentTimeMillis();
        long lastSeen = prefs.getLong("last_seen", 0);
        LicenseState state = inspectToken(token);
        // isFresh judges the payload against now and the last time seen; a failing check overrides
        // even a valid token with CLOCK_ROLLBACK and leaves last_seen unchanged.
        if (!LicenseUtils.isFresh(state.payload, now, lastSeen)) {
            state.licensed = false;
            state.status = "CLOCK_ROLLBACK";
            return state;
        }
        // max keeps last_seen from moving back: with last_seen at 5000 and now at 4000, a passing
        // check still stores 5000.
        prefs.edit().putLong("last_seen", Math.max(now, lastSeen)).apply();
        return state;
    }

    /** Null when the key is accepted, else the message to show. */
    public String validateLicenceToken(String key) {
        // A null or blank key is reported as empty before any parsing.
        if (key == null || key.trim().isEmpty()) {
            return localizedText("empty_key");
        }
        LicenseState state = inspectToken(key);
        if (state.licensed) {
            return null;
        }
        // Only an expired token gets its own message; revoked, foreign-device and malformed keys
        // all give invalid_key.
        return localizedText("LICENSE_EXPIRED".equals(state.status) ? "expired" : "invalid_key");
    }

    /** Signature over LICENCE_SERVER_KEYS, this device, the server's state and the expiry. */
    private LicenseState inspectToken(String token) {
        // Starts as INVALID_LICENSE with licensed left false, so every early return and any
        // RuntimeException reject the token.
        LicenseState state = new LicenseState();
        state.status = "INVALID_LICENSE";
        try {
            String text = token.trim();
            // A token is taken either as raw JSON starting with a brace or as base64url text that
            // decodes to that JSON.
            Object parsed = LicenseUtils.parseJson(text.startsWith("{") ? text
                    : new String(LicenseUtils.decodeBase64Url(text), StandardCharsets.UTF_8));
            // The server keys are decoded again on every call.
            ArrayList<byte[]> keys = new ArrayList<>();
            for (String key : LICENCE_SERVER_KEYS) {
                keys.add(LicenseUtils.decodeBase64Url(key));
            }
            Map payload = LicenseUtils.payloadOf(parsed);
            // The signature must verify against these keys and the payload's hwid must equal this
            // device's id; either failure keeps INVALID_LICENSE.
            if (!LicenseUtils.verifySignature(parsed, keys, new TrustAnchors())
                    || !deviceId().equals(LicenseUtils.getString(payload, "hwid"))) {
                return state;
            }
            state.payload = payload;
            state.detail = LicenseUtils.getString(payload, "state");
            // Revocation is checked before expiry, so a token that is both revoked and expired
            // reports LICENSE_REVOKED.
            if ("revoked".equals(state.detail)) {
                state.status = "LICENSE_REVOKED";
                return state;
            }
            long now = System.currentTimeMillis();
            long expires = LicenseUtils.parseTime(LicenseUtils.getString(payload, "expires_at"));
            // An expiry time of zero or less counts as no expiry; only an expiry in the past
            // rejects.
            if (expires > 0 && expires < now) {
                state.status = "LICENSE_EXPIRED";
                return state;
            }
            // issuedAt holds the whole days left until expiry, truncated, or -1 with no expiry,
            // and cached marks fewer than 7 days left. Example: expiry 3.5 days ahead gives 3 and
            // cached true; 10 days ahead gives 10 and false.
            state.issuedAt = expires > 0 ? (expires - now) / 86_400_000L : -1;
            state.cached = expires > 0 && state.issuedAt < 7;
            state.licensed = true;
            state.status = "LICENSE_VALID";
        } catch (RuntimeException e) {
            // Not a token: INVALID_LICENSE.
        }
        return state;
    }

    public String deviceId() {
        // The Android ID goes through LicenseUtils.deviceId; the result is sent as hwid, compared
        // with tokens and shown on the licence screen, so a change to its derivation makes stored
        // tokens stop matching.
        return LicenseUtils.deviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public String localizedText(String key) {
        // Linear search over TEXTS by key; the six translations are passed in column order, and an
        // unknown key comes back unchanged.
        for (String[] row : TEXTS) {
            if (row[0].equals(key)) {
                return loginScreen.localize(row[1], row[2], row[3], row[4], row[5], row[6]);
            }
        }
        return key;
    }

    public String label(String key) {
        return localizedText(key);
    }

    public void openSubscriptionPage(String plan, String lang) {
        // Builds the subscription address from a system property with a default and adds plan,
        // lang and this device's hwid; when no app can view it, a toast is shown instead.
        Uri page = Uri.parse(System.getProperty("captainsboard.subscribe.url", "https://captainsboard.example/subscribe"))
                .buildUpon()
                .appendQueryParameter("plan", plan)
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("hwid", deviceId())
                .build();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (Exception e) {
            Toast.makeText(this, label("noapp"), Toast.LENGTH_LONG).show();
        }
    }

    public void showMessageDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static String systemLanguage() {
        String lang = Locale.getDefault().getLanguage();
        // Maps the code gr to el so Greek matches the Greek column; other codes pass through.
        return "gr".equals(lang) ? "el" : lang;
    }

    // ---- flow ----

    public void beginAppFlow() {
        // Same language check as onCreate, with different ContentLoader codes: the language screen
        // continues with 2, and a confirmed language goes to the login screen with 1.
        if (!loginScreen.prefs.getBoolean("lang_confirmed", false)) {
            loginScreen.showLanguageScreen(new ContentLoader(this, 2));
        } else {
            loginScreen.showLoginScreen(new ContentLoader(this, 1));
        }
    }

    public String storedLanguage() {
        return loginScreen.currentLanguage();
    }

    /** The bundled board web app, copied into the folder the app serves. */
    public File prepareContent() throws IOException {
        // Copies the www assets into files/board on every call, overwriting files of the same
        // name; files that only exist in the folder stay.
        File content = contentFolder(this);
        copyAsset("www", content);
        return content;
    }

    /** What the Android app puts into the page: the scripts NavigationClient injects. */
    public void patchContentScripts(File content) throws IOException {
        // Run after prepareContent, its files replace same-named ones that came from www under
        // config.
        copyAsset("android", new File(content, "config"));
    }

    private void copyAsset(String path, File target) throws IOException {
        // A path with no listed children is copied as a single file; otherwise the folder is
        // created and each child copied recursively, keeping the tree under target.
        String[] names = getAssets().list(path);
        if (names == null || names.length == 0) {
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            return;
        }
        target.mkdirs();
        for (String name : names) {
            copyAsset(path + "/" + name, new File(target, name));
        }
    }

    private static File contentFolder(MainActivity activity) {
        return new File(activity.getFilesDir(), "board");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until the end of the stream; neither stream is closed here, so
        // callers keep ownership.
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public int dp(int value) {
        return loginScreen.dp(value);
    }

    // ---- links ----

    public static boolean isLocalAssetUrl(String url) {
        // Only https on the asset host counts; http to the same host, or any other host, does not.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && ASSET_HOST.equals(uri.getHost());
    }

    public static boolean isExternalWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // A local asset URL is never external, even though its scheme is https.
        return ("http".equals(scheme) || "https".equals(scheme)) && !isLocalAssetUrl(url);
    }

    /** An external web address opens in the preview; a special one goes to its app. */
    public static void routeUrl(MainActivity activity, String url) {
        // Local asset addresses are neither external nor special, so handleSpecialUrl returns
        // false and nothing opens.
        if (isExternalWebUrl(url)) {
            activity.openPreview().loadUrl(url);
        } else {
            activity.handleSpecialUrl(url);
        }
    }

    /** A file:// address inside the content, on the asset origin; "" otherwise. */
    public static String toLocalAssetUrl(MainActivity activity, String url) {
        // Example: a file URL whose path is <filesDir>/board/css/app.css becomes LOCAL_BASE plus
        // css/app.css. Null, or a path outside board (board2 included, because of the trailing
        // slash), gives the empty string.
        String path = url == null ? null : Uri.parse(url).getPath();
        String base = contentFolder(activity).getAbsolutePath() + "/";
        return path != null && path.startsWith(base) ? LOCAL_BASE + path.substring(base.length()) : "";
    }

    /** Answers the app's asset origin from the prepared content; other origins are left alone. */
    public static WebResourceResponse serveLocalAsset(MainActivity activity, Uri uri) {
        // Returning null lets the web view fetch other origins itself.
        if (uri == null || !isLocalAssetUrl(uri.toString())) {
            return null;
        }
        String path = uri.getPath();
        // Only paths under /local/ map into files/board, so /local/css/app.css becomes
        // board/css/app.css; anything else is handled as missing.
        File file = path != null && path.startsWith("/local/") ? new File(contentFolder(activity), path.substring(7)) : null;
        try {
            if (file == null || !file.isFile()) {
                throw new IOException("not found");
            }
            String name = file.getName();
            // The text after the last dot picks the MIME type; a name without a dot uses the whole
            // name, which falls to application/octet-stream.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime;
            switch (ext) {
                case "html": mime = "text/html"; break;
                case "js": mime = "application/javascript"; break;
                case "css": mime = "text/css"; break;
                case "json": mime = "application/json"; break;
                case "png": mime = "image/png"; break;
                case "svg": mime = "image/svg+xml"; break;
                case "pdf": mime = "application/pdf"; break;
                default: mime = "application/octet-stream";
            }
            InputStream in = new FileInputStream(file);
            // Only a file named index.html is read fully into memory so every __CMB_LANG__ can be
            // replaced with the stored language, which is also recorded in injectedLanguage; other
            // files stream straight from disk.
            if ("index.html".equals(name)) {
                // The home page is given the stored language.
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream stream = in) {
                    copy(stream, page);
                }
                String lang = activity.storedLanguage();
                activity.injectedLanguage = lang;
                in = new ByteArrayInputStream(page.toString("UTF-8").replace("__CMB_LANG__", lang).getBytes(StandardCharsets.UTF_8));
            }
            return new WebResourceResponse(mime, "UTF-8", in);
        } catch (IOException e) {
            // A missing file or a read error gives an empty 404 instead of null, so the request
            // never falls through to the network.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
        }
    }

    /** mailto:, tel: and the like go to the system app (true); false for the rest. */
    public boolean handleSpecialUrl(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        // matches requires the whole scheme to equal one of the listed names, ignoring case; null
        // or any other scheme is left to the caller.
        if (scheme == null || !scheme.toLowerCase(Locale.ROOT).matches("mailto|tel|sms|smsto|geo|market")) {
            return false;
        }
        viewInOtherApp(url);
        return true;
    }

    /** False for what the web view loads itself; anything else goes to the system (true). */
    public boolean openExternalLink(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        // The opposite list: http, https, file, about, data, blob and javascript stay in the web
        // view; a null scheme does too, and any other scheme is handed to the system.
        if (scheme == null || scheme.toLowerCase(Locale.ROOT).matches("https?|file|about|data|blob|javascript")) {
            return false;
        }
        viewInOtherApp(url);
        return true;
    }

    private void viewInOtherApp(String url) {
        try {
            // With no app for the intent, startActivity throws and a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, label("noapp"), Toast.LENGTH_LONG).show();
        }
    }

    public static JSONObject selectForecastPeriod(JSONObject data) {
        // Takes the first period present in this order, so a one-hour forecast wins over six and
        // twelve hours; none gives an empty object, which callers can read without a null check.
        for (String period : new String[]{"next_1_hours", "next_6_hours", "next_12_hours"}) {
            JSONObject selected = data.optJSONObject(period);
            if (selected != null) {
                return selected;
            }
        }
        return new JSONObject();
    }

    public static String jsonResult(MainActivity activity, boolean ok, String status) {
        try {
            // Example: ok true with status saved gives {"ok":true,"status":"saved"}; a JSON error
            // gives {}.
            return new JSONObject().put("ok", ok).put("status", status).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // ---- preview and PDFs ----

    /** Lays the preview over the board and returns its web view. */
    public WebView openPreview() {
        // Any earlier preview is removed and destroyed first, so at most one exists.
        closePreview();
        LinearLayout layout = layer(Color.WHITE);
        LinearLayout toolbar = toolbar(layout);
        toolbarButton(toolbar, label("back"), 7);
        toolbarButton(toolbar, label("close"), 8);
        toolbarButton(toolbar, "PDF", 9);
        toolbarButton(toolbar, label("browser"), 10);
        toolbarButton(toolbar, "✕", 11);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new NavigationClient(this, 0));
        view.setWebChromeClient(new LicenceChromeClient(this, 0));
        // Height 0 with weight 1 lets the web view fill the space the toolbar leaves.
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        previewWebView = view;
        previewLayout = layout;
        return view;
    }

    /** A full-screen column laid over the board. */
    private LinearLayout layer(int background) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(background);
        // Added last to rootLayout, so it draws over the board and earlier layers; rootLayout must
        // already exist.
        rootLayout.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /** A navy bar of buttons, added to the layout. */
    public LinearLayout toolbar(LinearLayout layout) {
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setBackgroundColor(LoginScreen.NAVY);
        layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return toolbar;
    }

    public void toolbarButton(LinearLayout toolbar, String text, int action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(LoginScreen.NAVY);
        button.setOnClickListener(new MainButtonListener(this, action));
        // Width 0 with weight 1 gives every button in a bar an equal share.
        toolbar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    public void goBackInPreview() {
        // Steps back through the preview's history; with none left, or with no preview, it closes.
        if (previewWebView != null && previewWebView.canGoBack()) {
            previewWebView.goBack();
        } else {
            closePreview();
        }
    }

    public void closePreview() {
        if (previewLayout != null) {
            // The layout leaves rootLayout before its web view is destroyed, and both fields are
            // cleared so a repeat call does nothing.
            rootLayout.removeView(previewLayout);
        }
        if (previewWebView != null) {
            previewWebView.destroy();
        }
        previewLayout = null;
        previewWebView = null;
    }

    public void showReport(String title, String html) {
        reportTitle = title;
        // With LOCAL_BASE as base URL, relative references in the report resolve on the asset
        // origin.
        openPreview().loadDataWithBaseURL(LOCAL_BASE, html, "text/html", "UTF-8", null);
    }

    /**
     * The view's document as A4 pages into a PDF file in the cache, then PdfDeliveryTask on the
     * UI thread, with a null file when that failed.
     */
    public void printToPdf(WebView view, String name, boolean landscape, String action, Runnable onDone) {
        File file = null;
        try {
            // Characters other than letters, digits, dot, underscore and dash become underscores,
            // so "Crew list/A" becomes Crew_list_A; an empty result or a leading dot falls back to
            // CaptainsBoard_Report.
            String safeName = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
            if (safeName.isEmpty() || safeName.startsWith(".")) {
                safeName = "CaptainsBoard_Report";
            }
            File dir = new File(getCacheDir(), "acme_generated_pdfs");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cache folder");
            }
            int width = Math.max(1, view.getWidth());
            // Page height keeps the A4 ratio of 595 by 842 points at the view's width: 1080 pixels
            // wide gives 1528 in portrait and 763 in landscape, with integer division.
            int pageHeight = Math.max(1, width * (landscape ? 595 : 842) / (landscape ? 842 : 595));
            // Content height in CSS pixels is scaled by display density, and it is never taken
            // below the view's own height.
            int contentHeight = Math.max(view.getHeight(), Math.round(view.getContentHeight() * getResources().getDisplayMetrics().density));
            List<Bitmap> pages = new ArrayList<>();
            // Each pass shifts the canvas up by one page: 3000 pixels of content at 1528 per page
            // gives tops 0 and 1528, so two pages, and no content still gives one page.
            for (int top = 0; top < Math.max(1, contentHeight); top += pageHeight) {
                Bitmap page = Bitmap.createBitmap(width, pageHeight, Bitmap.Config.ARGB_8888);
                // White first, so the part of the last page below the content stays white, not
                // transparent.
                page.eraseColor(Color.WHITE);
                Canvas canvas = new Canvas(page);
                canvas.translate(0, -top);
                view.draw(canvas);
                pages.add(page);
            }
            // The .pdf ending is added unless the cleaned name already ends with it, in any case.
            file = new File(dir, safeName.toLowerCase(Locale.ROOT).endsWith(".pdf") ? safeName : safeName + ".pdf");
            writePdf(file, landscape, pages);
        } catch (Exception e) {
            // Any exception leaves file null, and the delivery task is still scheduled on the UI
            // thread with that null file.
            file = null;
        }
        runOnUiThread(new webbridge.PdfDeliveryTask(this, view, file, name, onDone, action));
    }

    /** A PDF of A4 pages, each page one image filling it. */
    public static void writePdf(File file, boolean landscape, List<Bitmap> pages) throws IOException {
        // Page boxes are A4 in points; each bitmap is scaled to fill its box whatever its pixel
        // size.
        int pageWidth = landscape ? 842 : 595;
        int pageHeight = landscape ? 595 : 842;
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder kids = new StringBuilder();
        // Objects are numbered in write order: catalog 1, page tree 2, then three for page i, the
        // page at 3+3i, its content stream at 4+3i and its image at 5+3i. Two pages give Kids 3 0
        // R 6 0 R and eight objects.
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        pdfObject(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>", null);
        pdfObject(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            // Pixels are read as packed ARGB ints, row by row from the top.
            int[] pixels = new int[w * h];
            page.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(rgb)) {
                for (int pixel : pixels) {
                    // DeflaterOutputStream.write(int) keeps only the low eight bits, so the shifts
                    // write red, green and blue in turn and alpha is dropped; the result is the
                    // Flate-compressed data the image dictionary declares.
                    deflate.write(pixel >> 16);
                    deflate.write(pixel >> 8);
                    deflate.write(pixel);
                }
            }
            int first = 3 + 3 * i;
            pdfObject(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + pageWidth + " " + pageHeight + "]"
                    + "/Resources<</XObject<</Im " + (first + 2) + " 0 R>>>>/Contents " + (first + 1) + " 0 R>>", null);
            // The content stream scales the unit image square to the whole page and draws the
            // image there.
            byte[] draw = ("q " + pageWidth + " 0 0 " + pageHeight + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII);
            pdfObject(pdf, offsets, "<</Length " + draw.length + ">>", draw);
            pdfObject(pdf, offsets, "<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
                    + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode/Length " + rgb.size() + ">>", rgb.toByteArray());
        }
        // The cross-reference table starts at this byte offset; object 0 is the usual free entry,
        // so Size is the object count plus one, 9 for two pages.
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is a ten-digit, zero-padded byte offset, so every line is the fixed 20
            // bytes the xref format requires.
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
        // The whole document is built in memory first and written to the file in one go.
        try (OutputStream out = new FileOutputStream(file)) {
            pdf.writeTo(out);
        }
    }

    private static void pdfObject(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        // Each object's number is its position in offsets, so objects must be written in exactly
        // the order that writePdf's references assume.
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes(StandardCharsets.US_ASCII));
        if (stream != null) {
            pdf.write("stream\n".getBytes(StandardCharsets.US_ASCII));
            pdf.write(stream);
            pdf.write("\nendstream\n".getBytes(StandardCharsets.US_ASCII));
        }
        pdf.write("endobj\n".getBytes(StandardCharsets.US_ASCII));
    }

    public void destroyOverlayWebView() {
        // Removes the overlay from rootLayout when that exists, destroys it and clears the field,
        // so a second call does nothing.
        if (overlayWebView != null) {
            if (rootLayout != null) {
                rootLayout.removeView(overlayWebView);
            }
            overlayWebView.destroy();
            overlayWebView = null;
        }
    }

    /** Lays the PDF viewer over the board and shows page 0; throws when the file is no PDF. */
    public void showPdfViewer(File file) throws IOException {
        // The header is checked before the current viewer closes, so a file that is not a PDF
        // leaves any open viewer in place.
        byte[] head = new byte[5];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != 5 || !"%PDF-".equals(new String(head, StandardCharsets.US_ASCII))) {
                throw new IOException("not a PDF: " + file.getName());
            }
        }
        closePdfViewer();
        try {
            // The renderer keeps the opened descriptor until closePdfViewer closes it.
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (LinkageError hostWithoutRenderer) {
            // Robolectric's Android cannot open a PdfRenderer: the viewer shows without page images.
            pdfRenderer = null;
        }
        pdfFile = file;
        LinearLayout layout = layer(Color.DKGRAY);
        LinearLayout toolbar = toolbar(layout);
        toolbarButton(toolbar, label("back"), 12);
        toolbarButton(toolbar, label("save"), 13);
        toolbarButton(toolbar, label("share"), 14);
        toolbarButton(toolbar, label("print"), 15);
        toolbarButton(toolbar, "✕", 16);
        // Child order matters: toolbar at 0, this image at 1 and the pager at 2; renderPdfPage
        // finds the image by index 1.
        ImageView page = new ImageView(this);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout pager = toolbar(layout);
        toolbarButton(pager, "‹", 17);
        toolbarButton(pager, "›", 18);
        pdfLayout = layout;
        pdfPageIndex = 0;
        renderPdfPage(0);
    }

    /** Shows page index; an index outside the document does nothing. */
    public void renderPdfPage(int index) {
        // A missing renderer or an index outside the page count returns without change, so paging
        // past either end keeps the current page.
        if (pdfRenderer == null || index < 0 || index >= pdfRenderer.getPageCount()) {
            return;
        }
        try (PdfRenderer.Page page = pdfRenderer.openPage(index)) {
            // Rendered at twice the page's point size, so an A4 page of 595 by 842 gives a 1190 by
            // 1684 bitmap; the white fill shows behind transparent parts.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            ((ImageView) pdfLayout.getChildAt(1)).setImageBitmap(bitmap);
        }
        // The index moves only after a successful render.
        pdfPageIndex = index;
    }

    public void closePdfViewer() {
        // Closing the renderer also releases the descriptor it was given; pdfFile is left as it
        // was.
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (pdfLayout != null) {
            rootLayout.removeView(pdfLayout);
            pdfLayout = null;
        }
    }

    /** Shares the PDF, with the page's mail draft when it set one. */
    public void sharePdf(File file) {
        // A null or missing file does nothing.
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            // The file is exposed through the FileProvider at the package name plus .fileprovider,
            // and the grant flag below lets the receiving app read it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The mail draft serves one share only and is cleared after it; a blank recipient is
            // left out, while subject and body are passed even when null.
            if (mailDraft != null) {
                if (mailDraft.to != null && !mailDraft.to.trim().isEmpty()) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailDraft.to.trim()});
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, mailDraft.subject);
                intent.putExtra(Intent.EXTRA_TEXT, mailDraft.body);
                mailDraft = null;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A chooser titled with the share label; any failure, including a file outside the
            // FileProvider's configured roots, ends in the noapp toast.
            startActivity(Intent.createChooser(intent, label("share")));
        } catch (Exception e) {
            Toast.makeText(this, label("noapp"), Toast.LENGTH_LONG).show();
        }
    }
}
