/*
 * Saves lang under the "lang" preference and sets "lang_confirmed" to true, then moves on. Mode 0
 * always saves and calls callback.show(). Any other mode ignores the tap while host.busy is true
 * or when lang already equals host.currentLanguage(); otherwise it saves and calls
 * host.showLoginScreen(callback).
 */
package webbridge;

import android.view.View;

public final class LanguageClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginScreen host;
    public final String lang;
    public final ContentLoader callback;

    public LanguageClickListener(LoginScreen host, String lang, ContentLoader callback, int mode) {
        this.mode = mode;
        this.host = host;
        this.lang = lang;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.mode != 0) {
            if (!this.host.busy && !this.lang.equals(this.host.currentLanguage())) {
                this.host.prefs.edit().putString("lang", this.lang).putBoolean("lang_confirmed", true).apply();
                this.host.showLoginScreen(this.callback);
            }
            return;
        }
        this.host.prefs.edit().putString("lang", this.lang).putBoolean("lang_confirmed", true).apply();
        this.callback.show();
    }
}
