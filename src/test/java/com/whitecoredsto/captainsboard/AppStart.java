/*
 * Drives the app under Robolectric with native graphics on a fixed 411 by 860 dp screen. settle
 * hands Screen.settleUntil a closure that remembers the last text list and when it last changed.
 * The screenshot draws the window's decor view into a bitmap of that view's own size.
 */
package com.whitecoredsto.captainsboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity as Android does, presses the buttons named in -Dpress
 * (comma separated), lets the app settle after each, prints the screen's texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        // An unset or empty property splits into one empty string, which isEmpty skips, as it does
        // empty entries such as the middle of "A,,B".
        for (String label : System.getProperty("press", "").split(",")) {
            if (!label.isEmpty()) {
                Screen.press(activity, label);
                settle(activity);
            }
        }
        for (String text : Screen.texts(activity)) {
            System.out.println("| " + text);
        }
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode, set on the class, is what lets draw fill this bitmap with real
        // pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream fails if the target directory does not exist; try-with-resources closes
        // the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Until the texts on screen stay the same for a second. */
    private static void settle(MainActivity activity) {
        List<String> last = new ArrayList<>();
        // A one-element array lets the lambda move the time forward, since captured locals must be
        // effectively final.
        long[] stableSince = {System.currentTimeMillis()};
        Screen.settleUntil(() -> {
            List<String> now = Screen.texts(activity);
            if (!now.equals(last)) {
                last.clear();
                last.addAll(now);
                stableSince[0] = System.currentTimeMillis();
            }
            // Example: texts that last changed at time t end the wait on the first poll after t +
            // 1000 ms, and any change restarts the count.
            return System.currentTimeMillis() - stableSince[0] > 1000;
        });
    }
}
