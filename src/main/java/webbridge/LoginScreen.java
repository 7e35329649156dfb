/*
 * Builds the native language-picker and startup login screens in code, and keeps the startup PIN
 * and a recovery question and answer in one private SharedPreferences file. handleMessage is the
 * settings entry point: it validates a JSON action, checks the current PIN while the login is on,
 * writes through savePin and saveRecovery, and always replies with the stored state. Both screen
 * builders share the same layering, card sizing and dp helpers, and hand clicks to listener
 * objects that receive this instance. loginButton is reset on each build so setBusy updates the
 * button of the screen shown last, and the saved language code drives localize and so every
 * visible string.
 */
package webbridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.whitecoredsto.captainsboard.MainActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Native startup security screen.
 *
 * Stores PINs only as salted PBKDF2-HMAC-SHA256 hashes.
 */
public final class LoginScreen {

    public static final int NAVY = Color.rgb(8, 29, 51);
    public static final int GOLD = Color.rgb(211, 170, 96);
    /**
     * Each row holds a code, the full native name and a short tag. The code is matched against the
     * device locale on the language screen and against the saved lang value on the login screen.
     * The name labels the large buttons and the tag labels the compact bar.
     */
    public static final String[][] LANGUAGES = {
            {"tr", "Türkçe", "TR"},
            {"en", "English", "EN"},
            {"it", "Italiano", "IT"},
            {"fr", "Français", "FR"},
            {"es", "Español", "ES"},
            {"el", "Ελληνικά", "EL"}
    };

    public final MainActivity activity;
    public final SharedPreferences prefs;
    public String selectedLanguage;
    public Button loginButton;
    public int attempts = 0;
    public long lastAttemptTime = 0L;
    public boolean busy = false;
    /** A PIN set by the reset, mirrored into the page once the board has loaded. */
    public String newPin;

    public LoginScreen(MainActivity activity) {
        this.activity = activity;
        // Every key read or written below lives in this one private file: enabled, pin_salt,
        // pin_hash, question, answer_salt, answer_hash, username, yacht and lang.
        this.prefs = activity.getSharedPreferences("cmb_android_captain_login_v181", Activity.MODE_PRIVATE);
    }

    public final boolean isLoginEnabled() {
        // Stays false until an enable action stores it, so a fresh install starts without PIN
        // protection.
        return prefs.getBoolean("enabled", false);
    }

    public final boolean verifyPin(String pin) {
        // Anything other than exactly four ASCII digits is rejected before any hashing, for
        // example "123" or "12a4".
        if (pin == null || !pin.matches("[0-9]{4}")) return false;
        String salt = prefs.getString("pin_salt", "");
        // An empty salt means no PIN has ever been saved, so nothing can match.
        if (salt.isEmpty()) return false;
        // hashPin is deterministic for a given pin and salt, so rehashing with the stored salt
        // reproduces the stored hash only for the same PIN.
        String candidate = hashPin(pin, salt);
        // MessageDigest.isEqual compares the full arrays instead of returning at the first
        // differing byte.
        return MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.US_ASCII),
                prefs.getString("pin_hash", "").getBytes(StandardCharsets.US_ASCII)
        );
    }

    /**
     * Applies a login settings action and reports the resulting login state.
     */
    public final JSONObject handleMessage(JSONObject msg) {
        // Every failure, whether from validation or from a wrong PIN, is caught below and becomes
        // ok false with message login_error. Callers therefore always get a reply object, never an
        // exception.
        JSONObject response = new JSONObject();
        try {
            String action = msg.optString("action", "");
            boolean ok = true;
            if ("enable".equals(action)) {
                String pin = msg.optString("pin", "");
                String question = msg.optString("question", "");
                String answer = msg.optString("answer", "");
                // This check runs before the PIN check and before any write, so an incomplete
                // request leaves the stored settings unchanged.
                if (!pin.matches("[0-9]{4}") || question.trim().isEmpty() || answer.trim().isEmpty()) {
                    throw new IllegalArgumentException("Incomplete password settings");
                }
                // While the login is on, changing its PIN or recovery takes the current PIN, as disabling does.
                if (isLoginEnabled() && !verifyPin(msg.optString("current_pin", ""))) throw new SecurityException("Incorrect PIN");
                // PIN and recovery are written in their own editors before the enabled flag. If
                // hashPin throws on a first enable, enabled is never set and the login stays off.
                savePin(pin);
                saveRecovery(question, answer);
                // A missing username falls back to kaptan and a missing lang falls back to tr. A
                // missing yacht keeps the stored one.
                prefs.edit()
                        .putBoolean("enabled", true)
                        .putString("username", msg.optString("username", "kaptan"))
                        .putString("yacht", msg.optString("yacht", prefs.getString("yacht", "")))
                        .putString("lang", msg.optString("lang", "tr"))
                        .apply();
                response.put("message", "login_enabled");
            } else if ("disable".equals(action)) {
                String pin = msg.optString("pin", "");
                // With no PIN stored, verifyPin returns false, so disable always fails until a PIN
                // exists.
                if (!verifyPin(pin)) throw new SecurityException("Incorrect PIN");
                prefs.edit().putBoolean("enabled", false).apply();
                response.put("message", "login_disabled");
            } else if ("pin_updated".equals(action)) {
                // When the login is off, the current PIN check is skipped and nothing is saved,
                // yet ok stays true. When it is on, savePin rejects anything but four digits, and
                // that becomes login_error.
                if (isLoginEnabled() && !verifyPin(msg.optString("current_pin", ""))) throw new SecurityException("Incorrect PIN");
                if (isLoginEnabled()) savePin(msg.optString("pin", ""));
            } else if ("recovery_updated".equals(action)) {
                // Same pattern for the recovery: it is saved only while the login is on, and the
                // blank check in saveRecovery produces login_error.
                if (isLoginEnabled() && !verifyPin(msg.optString("current_pin", ""))) throw new SecurityException("Incorrect PIN");
                if (isLoginEnabled()) saveRecovery(msg.optString("question", ""), msg.optString("answer", ""));
            } else if ("profile".equals(action)) {
                // Unlike enable, a missing yacht key here writes an empty string and clears the
                // stored name.
                prefs.edit()
                        .putString("yacht", msg.optString("yacht", ""))
                        .apply();
            } else if (!"status".equals(action)) {
                // status changes nothing and reports ok true. Any other action, including a
                // missing one, reports ok false with no message.
                ok = false;
            }
            response.put("ok", ok);
        } catch (Exception e) {
            // Reached only when an action threw, so ok is overwritten to false. For example,
            // disable with pin 12a4 replies ok false, message login_error, enabled true.
            try { response.put("ok", false).put("message", "login_error"); } catch (Exception ignored) {}
        }
        // The state fields are added whether or not the action succeeded, so the caller always
        // sees the stored enabled, username and yacht after the call.
        try {
            response.put("enabled", isLoginEnabled())
                    .put("username", prefs.getString("username", "kaptan"))
                    .put("yacht", prefs.getString("yacht", ""));
        } catch (Exception ignored) {}
        return response;
    }

    /**
     * Builds the language picker and replaces the activity's content. Each button passes its code,
     * the loader and mode 0 to a LanguageClickListener.
     */
    public final void showLanguageScreen(ContentLoader loader) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(NAVY);
        // Children of a FrameLayout draw in insertion order. The image sits at the back, the
        // tinted overlay above it, and the scroller with the card on top.
        addBrandBackgroundImage(root);
        addBrandOverlay(root);

        ScrollView scroller = new ScrollView(activity);
        // Fill viewport stretches wrap to the screen height, which lets its CENTER gravity center
        // the card vertically when the card is shorter than the screen.
        scroller.setFillViewport(true);
        root.addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(18), dp(22), dp(18), dp(22));
        scroller.addView(wrap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(18), dp(24), dp(22));
        card.setBackground(roundedBackground(Color.argb(240, 243, 248, 252), 20));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces MATCH_PARENT with the clamped width from dialogWidth.
        cardParams.width = dialogWidth();
        wrap.addView(card, cardParams);

        card.addView(createLabel("BLUEWAKE STUDIO™ · CAPTAIN’S BOARD", 15, NAVY));
        addSpacer(card, 10);
        card.addView(createLabel("Dil seçin · Choose language", 19, NAVY));
        addSpacer(card, 4);
        card.addView(createLabel("Scegli la lingua · Choisissez la langue · Elija el idioma · Επιλέξτε γλώσσα", 12, Color.rgb(70, 86, 100)));
        addSpacer(card, 14);

        // Highlights by the device locale, not the saved lang preference. A gr locale is treated
        // as el, as currentLanguage does for saved values.
        String current = Locale.getDefault().getLanguage();
        if ("gr".equals(current)) current = "el";
        for (String[] lang : LANGUAGES) {
            Button b = createButton(lang[1]);
            b.setTextSize(17);
            if (lang[0].equals(current)) {
                b.setBackground(roundedBackground(Color.rgb(232, 196, 120), 9));
            }
            b.setOnClickListener(new LanguageClickListener(this, lang[0], loader, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
            lp.bottomMargin = dp(8);
            card.addView(b, lp);
        }

        activity.setContentView(root);
    }

    public final void showLoginScreen(ContentLoader loader) {
        // Cleared first so setBusy never touches a button from a screen shown earlier. It is
        // reassigned below in whichever branch runs.
        loginButton = null;
        busy = false;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(NAVY);
        addBrandBackgroundImage(root);
        addBrandOverlay(root);

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        root.addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(18), dp(22), dp(18), dp(22));
        scroller.addView(wrap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(16), dp(24), dp(22));
        card.setBackground(roundedBackground(Color.argb(240, 243, 248, 252), 20));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.width = dialogWidth();
        wrap.addView(card, cardParams);

        // The logo is optional: if the asset cannot be opened or decoded, the exception is ignored
        // and the card starts with the label.
        try (InputStream logo = activity.getAssets().open("cmb_login_logo.png")) {
            ImageView logoView = new ImageView(activity);
            logoView.setImageBitmap(BitmapFactory.decodeStream(logo));
            logoView.setAdjustViewBounds(true);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(230), dp(110));
            card.addView(logoView, logoParams);
        } catch (Exception ignored) {}

        card.addView(createLabel("BLUEWAKE STUDIO™ · CAPTAIN’S BOARD", 15, NAVY));
        addSpacer(card, 10);

        LinearLayout languageBar = new LinearLayout(activity);
        languageBar.setOrientation(LinearLayout.HORIZONTAL);
        languageBar.setGravity(Gravity.CENTER);

        // The bar highlights the saved language, unlike the picker, which uses the device locale.
        String current = currentLanguage();
        for (String[] lang : LANGUAGES) {
            Button b = new Button(activity);
            b.setAllCaps(false);
            b.setText(lang[2]);
            b.setTextSize(12);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setPadding(0, 0, 0, 0);
            boolean active = lang[0].equals(current);
            b.setTextColor(active ? NAVY : Color.rgb(70, 86, 100));
            b.setBackground(roundedBackground(active ? GOLD : Color.argb(40, 8, 29, 51), 7));
            b.setOnClickListener(new LanguageClickListener(this, lang[0], loader, 1));
            // Screens under 500dp wide get 36dp buttons with 2dp side margins, 40dp per tag and
            // 240dp for all six. Wider screens get 46dp and 3dp, 312dp in total.
            int w = activity.getResources().getConfiguration().screenWidthDp < 500 ? 36 : 46;
            int m = activity.getResources().getConfiguration().screenWidthDp < 500 ? 2 : 3;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(w), dp(34));
            lp.leftMargin = dp(m);
            lp.rightMargin = dp(m);
            languageBar.addView(b, lp);
        }
        card.addView(languageBar);
        addSpacer(card, 8);

        String yacht = prefs.getString("yacht", "");
        // The yacht line appears only once a name has been stored through enable or profile.
        if (!yacht.isEmpty()) {
            card.addView(createLabel(yacht, 21, NAVY));
        }

        card.addView(createLabel(localize(
                "KAPTAN GİRİŞİ",
                "CAPTAIN LOGIN",
                "ACCÈS CAPITAINE",
                "ACCESSO COMANDANTE",
                "ACCESO CAPITÁN",
                "ΕΙΣΟΔΟΣ ΚΑΠΕΤΑΝΙΟΥ"), 19, NAVY));
        addSpacer(card, 12);

        // This branch picks the whole form. Without PIN protection there is only an enter button;
        // with it there is a username field, a PIN field, a login button and a forgot link.
        if (!isLoginEnabled()) {
            card.addView(createLabel(localize(
                    "İlk giriş şifresizdir. Giriş şifresini Uygulama İşlemleri'nden etkinleştirebilirsiniz.",
                    "Startup protection is off. Enable it later in Application Settings.",
                    "Protection au démarrage désactivée. Activez-la dans Paramètres.",
                    "Protezione all'avvio disattiva. Attivala nelle Impostazioni.",
                    "Protección de inicio desactivada. Actívela en Ajustes.",
                    "Η προστασία εκκίνησης είναι ανενεργή. Ενεργοποιήστε την στις Ρυθμίσεις."), 13, NAVY));
            addSpacer(card, 14);
            Button enter = createButton(localize("GİRİŞ", "ENTER", "ENTRER", "ENTRA", "ENTRAR", "ΕΙΣΟΔΟΣ"));
            card.addView(enter, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
            loginButton = enter;
            // Both entry buttons are stored in loginButton, so setBusy can disable and relabel
            // whichever one exists.
            loginButton.setOnClickListener(new ResetClickListener(this, loader, 0));
        } else {
            EditText username = createTextField(false, localize(
                    "Kullanıcı adı", "Username", "Nom d'utilisateur", "Nome utente", "Usuario", "Όνομα χρήστη"));
            // Prefilled with the stored username, defaulting to kaptan as handleMessage does.
            username.setText(prefs.getString("username", "kaptan"));
            card.addView(username, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            addSpacer(card, 10);

            EditText pin = createTextField(true, localize(
                    "Kaptan PIN (4 hane)", "Captain PIN (4 digits)", "Code capitaine (4 chiffres)", "PIN comandante (4 cifre)", "PIN capitán (4 dígitos)", "Κωδικός καπετάνιου (4 ψηφία)"));
            // The length filter caps typed input at four characters, matching the four-digit rule
            // in verifyPin. The numeric input type only picks the keyboard.
            pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            card.addView(pin, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            addSpacer(card, 15);

            Button enter = createButton(localize("GİRİŞ", "LOGIN", "CONNEXION", "ACCEDI", "INGRESAR", "ΣΥΝΔΕΣΗ"));
            card.addView(enter, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
            loginButton = enter;
            loginButton.setOnClickListener(new ActionClickListener(this, pin, username, loader, 0));

            addSpacer(card, 8);
            Button forgot = new Button(activity);
            forgot.setText(localize("ŞİFREMİ UNUTTUM", "FORGOT PIN", "CODE OUBLIÉ", "PIN DIMENTICATO", "OLVIDÉ MI PIN", "ΞΕΧΑΣΑ ΤΟΝ ΚΩΔΙΚΟ"));
            forgot.setAllCaps(false);
            forgot.setTextSize(12);
            forgot.setTextColor(NAVY);
            // Mode 1 tells this apart from the enter button of the unprotected form, which uses
            // the same listener class with mode 0.
            forgot.setOnClickListener(new ResetClickListener(this, loader, 1));
            card.addView(forgot);
        }

        activity.setContentView(root);
    }

    public final void setBusy(boolean value) {
        // The idle label follows isLoginEnabled, so it restores the text showLoginScreen gave that
        // button: LOGIN for the PIN form and ENTER otherwise, both GİRİŞ in Turkish.
        busy = value;
        if (loginButton != null) {
            loginButton.setEnabled(!value);
            loginButton.setAlpha(value ? 0.65f : 1f);
            loginButton.setText(value
                    ? localize("HAZIRLANIYOR...", "LOADING...", "CHARGEMENT...", "CARICAMENTO...", "CARGANDO...", "ΦΟΡΤΩΣΗ...")
                    : (isLoginEnabled()
                    ? localize("GİRİŞ", "LOGIN", "CONNEXION", "ACCEDI", "INGRESAR", "ΣΥΝΔΕΣΗ")
                    : localize("GİRİŞ", "ENTER", "ENTRER", "ENTRA", "ENTRAR", "ΕΙΣΟΔΟΣ")));
        }
    }

    public final void savePin(String pin) {
        // Throws instead of storing an invalid PIN, and handleMessage turns that into login_error.
        if (pin == null || !pin.matches("[0-9]{4}")) throw new IllegalArgumentException("Invalid PIN");
        // A fresh 24-byte random salt is drawn on every save, so saving the same PIN twice stores
        // different hashes. The 24 bytes encode to 32 Base64 characters.
        byte[] saltBytes = new byte[24];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        // Salt and hash are written in one editor so they are applied together, and verifyPin
        // always reads a matching pair.
        prefs.edit()
                .putString("pin_salt", salt)
                .putString("pin_hash", hashPin(pin, salt))
                .apply();
    }

    public final void saveRecovery(String question, String answer) {
        // Blank or null parts throw before anything is written, keeping the previous question and
        // answer.
        if (question == null || answer == null || question.trim().isEmpty() || answer.trim().isEmpty()) {
            throw new IllegalArgumentException("Recovery incomplete");
        }
        byte[] saltBytes = new byte[24];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        // The answer is trimmed and lowercased with Locale.ROOT before hashing, so " Blue " and
        // "BLUE" hash alike on any device locale, including under Turkish dotless-i rules. The
        // question is stored trimmed as readable text.
        prefs.edit()
                .putString("question", question.trim())
                .putString("answer_salt", salt)
                .putString("answer_hash", hashPin(answer.trim().toLowerCase(Locale.ROOT), salt))
                .apply();
    }

    public static String hashPin(String pin, String salt) {
        try {
            // PBKDF2 with 150000 iterations and a 256-bit key yields 32 bytes, which encode to 44
            // Base64 characters. The salt must be Base64 without line breaks, as savePin and
            // saveRecovery produce it.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 150000, 256);
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                return Base64.encodeToString(factory.generateSecret(spec).getEncoded(), Base64.NO_WRAP);
            } finally {
                // Clears the spec's internal copy of the password characters, whether or not key
                // derivation succeeded.
                spec.clearPassword();
            }
        } catch (Exception e) {
            // A bad salt or a missing algorithm becomes one unchecked exception, which verifyPin
            // passes on to its caller.
            throw new IllegalStateException("PIN security unavailable", e);
        }
    }

    private void addBrandBackgroundImage(FrameLayout root) {
        // A missing or unreadable scene asset is ignored, leaving the navy root color as the
        // background.
        try (InputStream scene = activity.getAssets().open("cmb_login_scene.png")) {
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(BitmapFactory.decodeStream(scene));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(imageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) {}
    }

    private void addBrandOverlay(FrameLayout root) {
        View overlay = new View(activity);
        // Drawn at alpha 178 of 255 over the scene image, so the image shows through tinted behind
        // the card.
        overlay.setBackgroundColor(Color.argb(178, 7, 28, 50));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final TextView createLabel(String text, int size, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public final EditText createTextField(boolean password, String hint) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(NAVY);
        input.setHintTextColor(Color.rgb(100, 116, 130));
        input.setBackground(roundedBackground(Color.WHITE, 9));
        input.setPadding(dp(13), dp(9), dp(13), dp(9));
        input.setTextSize(16);
        // Only password fields get the numeric password input type; other fields keep the default
        // text input of EditText.
        if (password) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return input;
    }

    public final Button createButton(String text) {
        Button b = new Button(activity);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextColor(NAVY);
        b.setTextSize(15);
        b.setBackground(roundedBackground(GOLD, 9));
        return b;
    }

    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    public final void addSpacer(LinearLayout parent, int heightDp) {
        View spacer = new View(activity);
        parent.addView(spacer, new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    public final int dp(int value) {
        // Adds 0.5 before truncating to round to the nearest pixel. For example, dp(9) at density
        // 2.625 is 23.625 + 0.5 = 24.125, which gives 24.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public final int dialogWidth() {
        int screenPx = activity.getResources().getDisplayMetrics().widthPixels;
        // Returns the screen width less 36dp, capped at 460dp and never below 240dp. At 1080px and
        // density 2.625 this is min(1208, 1080 − 95) = 985px, while a screen narrower than 276dp
        // still gets 240dp.
        return Math.max(dp(240), Math.min(dp(460), screenPx - dp(36)));
    }

    public final String currentLanguage() {
        // Defaults to tr when nothing is saved, and maps gr to el so both codes select the Greek
        // strings.
        String lang = prefs.getString("lang", "tr").toLowerCase(Locale.ROOT);
        if ("gr".equals(lang)) return "el";
        return lang;
    }

    /**
     * Arguments run tr, en, fr, it, es, el, so French is third and Italian fourth, unlike the
     * LANGUAGES order. Any unrecognised saved code falls back to the Turkish string.
     */
    public final String localize(String tr, String en, String fr, String it, String es, String el) {
        switch (currentLanguage()) {
            case "en": return en;
            case "fr": return fr;
            case "it": return it;
            case "es": return es;
            case "el": return el;
            case "tr":
            default:
                return tr;
        }
    }

}
