/*
 * Closes the app from a dialog button. Actions 0 to 3 cast the owner to MainActivity and finish
 * it. Any other action expects a WebAppBridge owner, stops speech output if a TextToSpeech engine
 * exists, and finishes the task, which also removes it from recents.
 */
package webbridge;

import android.content.DialogInterface;

import com.whitecoredsto.captainsboard.MainActivity;

/** Dialog button actions that close the app. */
public final class DialogExitListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;

    public DialogExitListener(Object owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                ((MainActivity)this.owner).finish();
                break;
            }
            case 1: {
                ((MainActivity)this.owner).finish();
                break;
            }
            case 2: {
                ((MainActivity)this.owner).finish();
                break;
            }
            case 3: {
                ((MainActivity)this.owner).finish();
                break;
            }
            default: {
                // The owner's type must match the action code, otherwise this cast throws
                // ClassCastException.
                MainActivity activity = ((WebAppBridge)this.owner).activity;
                if (activity.tts != null) {
                    activity.tts.stop();
                }
                activity.finishAndRemoveTask();
                break;
            }
        }
    }
}
