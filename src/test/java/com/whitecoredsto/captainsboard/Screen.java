/*
 * Helpers that start MainActivity the way the tests need it and then read and press what it shows.
 * behindLicence readies preferences and FileProvider state before setup, and board goes on from
 * there to the main WebView. settleUntil runs the main looper and waits for background threads,
 * and the text helpers walk only visible views, with an open dialog searched before the activity.
 * The static block sends every licence request to a closed local port unless a test sets its own
 * URL first.
 */
package com.whitecoredsto.captainsboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app's looper and threads, and reads and presses what the screen shows. */
public final class Screen {
    /**
     * The preferences file the app reads its login and language state from; the tests must use the
     * same name.
     */
    public static final String LOGIN_PREFS = "cmb_android_captain_login_v181";

    static {
        // No test reaches past this machine: the licence server is a closed local port unless a
        // test starts the stand-in.
        if (System.getProperty("captainsboard.licence.url") == null) {
            System.setProperty("captainsboard.licence.url", "http://localhost:9/api/licence");
        }
    }

    private Screen() {
    }

    public static SharedPreferences loginPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(LOGIN_PREFS, 0);
    }

    /** The app started as Android starts it, English chosen, then behind the licence at beginAppFlow. */
    public static ActivityController<MainActivity> behindLicence() {
        forgetFileProviderRoots();
        // English is stored as already confirmed, and commit writes it before setup so the
        // activity finds it at start.
        loginPrefs().edit().putString("lang", "en").putBoolean("lang_confirmed", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().beginAppFlow();
        return controller;
    }

    /** FileProvider keeps the first app folder it saw in a static cache; each test has its own. */
    private static void forgetFileProviderRoots() {
        try {
            // The cache is a private static map, reached by reflection; a missing field fails the
            // test instead of being ignored.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Behind the licence, ENTER at the login screen, until the board shows. */
    public static MainActivity board() {
        // ENTER is pressed on the login screen, and the wait lasts until the main WebView is
        // built.
        MainActivity activity = behindLicence().get();
        press(activity, "ENTER");
        settleUntil(() -> activity.mainWebView != null);
        return activity;
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static void settleUntil(BooleanSupplier condition) {
        // The limit is 20 seconds of wall time; each round runs the main looper, then sleeps 20 ms
        // so other threads can post their results.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not settle");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts shown: the activity's, then the open dialog's. */
    public static List<String> texts(MainActivity activity) {
        // Dialog texts follow the activity's in the list, and a closed dialog adds nothing.
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view with this text or hint, in the open dialog first. */
    public static View find(MainActivity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A match in an open dialog wins, since the dialog sits above the activity.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view matches on its text or on its hint, so input fields can be found by their hint.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void type(MainActivity activity, String hint, String text) {
        ((TextView) find(activity, hint)).setText(text);
    }

    public static void press(MainActivity activity, String text) {
        View view = find(activity, text);
        if (view == null) {
            // The failure lists every text on screen to show what was there instead.
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        }
        view.performClick();
        // Idling after the click runs whatever the click posted before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
