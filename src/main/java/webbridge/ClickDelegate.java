/*
 * Closes the given CrewQrOverlay when any view it listens to is clicked. The mode is stored, but
 * every value, including 0, leads to the same close call.
 */
package webbridge;

import android.view.View;

import util.CrewQrOverlay;

/**
 * Click listener that forwards clicks to the crew QR overlay.
 */
public final class ClickDelegate implements View.OnClickListener {
    public final int mode;
    public final CrewQrOverlay owner;

    public ClickDelegate(CrewQrOverlay owner, int mode){ this.mode = mode; this.owner = owner;}

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: owner.close(); break;
            default: owner.close(); break;
        }
    }
}
