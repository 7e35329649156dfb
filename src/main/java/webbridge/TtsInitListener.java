/*
 * Records whether the text-to-speech engine started, setting the activity's ready flag true only
 * when the engine reports SUCCESS.
 */
package webbridge;

import android.speech.tts.TextToSpeech;

import com.whitecoredsto.captainsboard.MainActivity;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        this.activity.ready = status == TextToSpeech.SUCCESS;
    }
}
