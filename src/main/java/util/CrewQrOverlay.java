/*
 * Turns a QR module matrix into a bitmap, and a bitmap plus a name and role into a one-page PDF in
 * the app cache, and detaches the overlay view from its container. matrixToBitmap is static and
 * needs no instance. createPdf uses the activity only for its cache directory and for
 * MainActivity.writePdf. The only mutable state is overlayView, which removeOverlay detaches and
 * clears, so close and finish leave the same state and repeated calls do nothing.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.whitecoredsto.captainsboard.MainActivity;

import org.json.JSONArray;

import java.io.File;
import java.util.Collections;

import webbridge.ContentLoader;

/** The crew check-in QR overlay over the board, and the one-page PDF made from it. */
public final class CrewQrOverlay {
    /** Pixels of one QR module in the bitmap, and the quiet zone around the code, in modules. */
    private static final int MODULE = 8;
    private static final int QUIET = 4;

    public final MainActivity activity;
    public final ViewGroup container;
    public final ContentLoader loader;
    /**
     * Null when no overlay is attached; removeOverlay tests this, so a second call is a no-op.
     */
    public View overlayView;

    public CrewQrOverlay(MainActivity activity, ViewGroup container, ContentLoader loader) {
        this.activity = activity;
        this.container = container;
        this.loader = loader;
    }

    public void removeOverlay() {
        if (overlayView != null) {
            container.removeView(overlayView);
            overlayView = null;
        }
    }

    /** Back and close. */
    public void close() {
        removeOverlay();
    }

    /** Once the PDF is written. */
    public void finish() {
        removeOverlay();
    }

    /**
     * White text on a dark blue fill, with setAllCaps off so the label keeps the case it was
     * given.
     */
    public Button createButton(String text) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(8, 30, 54));
        return button;
    }

    public TextView createLabel(String text, int size) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(Color.rgb(8, 29, 51));
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * Passes through to the activity's dp, so overlay code can size its views without reaching
     * into the activity.
     */
    public int dp(int value) {
        return activity.dp(value);
    }

    /** Rows of 1/0 or true/false; dark modules black on white, with a quiet zone. */
    public static Bitmap matrixToBitmap(JSONArray matrix) {
        // The width is the longest row, so ragged rows still fit; a missing or non-array row
        // counts as length 0.
        int rows = matrix.length();
        int columns = 0;
        for (int y = 0; y < rows; y++) {
            columns = Math.max(columns, matrix.optJSONArray(y) == null ? 0 : matrix.optJSONArray(y).length());
        }
        // Rejects a matrix with no rows, or whose rows are all empty or not arrays.
        if (rows == 0 || columns == 0) {
            throw new IllegalArgumentException("QR matrix empty");
        }
        // Example: a 21 by 21 matrix gives (21 + 2 * 4) * 8 = 232 pixels a side, with the quiet
        // zone on every edge.
        Bitmap bitmap = Bitmap.createBitmap((columns + 2 * QUIET) * MODULE, (rows + 2 * QUIET) * MODULE, Bitmap.Config.ARGB_8888);
        // The white fill serves as both the quiet zone and the light modules, so only dark cells
        // are drawn.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint dark = new Paint();
        dark.setColor(Color.BLACK);
        for (int y = 0; y < rows; y++) {
            JSONArray row = matrix.optJSONArray(y);
            for (int x = 0; row != null && x < row.length(); x++) {
                // Boolean true or the number 1 draws a dark module; 0, false, other numbers and
                // nulls stay white.
                if (row.optBoolean(x) || row.optInt(x) == 1) {
                    // Example: the cell at x = 2, y = 0 is drawn as an 8 by 8 square with its
                    // top-left corner at (2 + 4) * 8 = 48, (0 + 4) * 8 = 32.
                    int left = (x + QUIET) * MODULE;
                    int top = (y + QUIET) * MODULE;
                    canvas.drawRect(left, top, left + MODULE, top + MODULE, dark);
                }
            }
        }
        return bitmap;
    }

    /** One A4 page: the title, the name, the role and the code, written into the cache. */
    public File createPdf(Bitmap qr, String name, String role) throws Exception {
        // Fixed page size in pixels; every position below is absolute and centred on width / 2.
        int width = 1240;
        int height = 1754;
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.rgb(8, 29, 51));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(64);
        // With CENTER alignment, x is the middle of the text and y is its baseline, so the title,
        // name and role stack at 200, 300 and 370.
        canvas.drawText("CREW CHECK-IN \u00b7 QR", width / 2f, 200, text);
        text.setTextSize(48);
        canvas.drawText(name, width / 2f, 300, text);
        canvas.drawText(role, width / 2f, 370, text);
        // Example: a side of 900 is placed (1240 - 900) / 2 = 170 from the left and spans from 470
        // to 1370 of the 1754 height.
        int side = 900;
        // With filtering off, module edges stay hard when the small bitmap is scaled up to 900.
        canvas.drawBitmap(Bitmap.createScaledBitmap(qr, side, side, false), (width - side) / 2f, 470, null);
        File dir = new File(activity.getCacheDir(), "acme_generated_pdfs");
        // The result of mkdirs is ignored, so an existing directory passes through.
        dir.mkdirs();
        // Example: "Ann Lee/2" becomes "Ann_Lee_2", so no slash or space reaches the file name.
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, "Crew_QR_" + safeName + ".pdf");
        MainActivity.writePdf(file, false, Collections.singletonList(page));
        return file;
    }
}
