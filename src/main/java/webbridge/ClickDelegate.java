package webbridge;

import android.view.View;

import util.LanguageSelector;

/**
 * Click listener that forwards clicks to the language selector.
 */
public final class ClickDelegate implements View.OnClickListener {
    public final int mode;
    public final LanguageSelector owner;

    public ClickDelegate(LanguageSelector owner, int mode){ this.mode = mode; this.owner = owner;}

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: owner.select(); break;
            default: owner.select(); break;
        }
    }
}
