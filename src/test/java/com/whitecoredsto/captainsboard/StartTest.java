/*
 * Starts MainActivity once under Robolectric and checks that its first screen shows the language
 * prompt and all six language names.
 */
package com.whitecoredsto.captainsboard;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsTheLanguageScreenWithItsSixLanguages() {
        // setup() drives the activity through create, start and resume, so the screen is built
        // before its texts are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Screen.texts(activity);
        // containsAll ignores order and extra texts. On failure, the message prints every text
        // found.
        assertTrue(texts.toString(), texts.containsAll(List.of("Dil seçin · Choose language",
                "Türkçe", "English", "Italiano", "Français", "Español", "Ελληνικά")));
    }
}
