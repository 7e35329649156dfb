/*
 * Runs one of several UI actions chosen by kind on a string payload from the page bridge: building
 * the crew check-in QR overlay from JSON, showing the text in a dialog, toggling the nav bar
 * against MainActivity.ENABLED_MODULES, routing a URL, or storing a language value. Case 0 parses
 * qr_matrix, name and role, then builds a white full-screen FrameLayout holding a three-button top
 * bar, labels and the QR image, and adds it to crewQr.container. Its buttons pass crewQr and the
 * parsed values to click listeners that carry their own kind codes.
 */
package webbridge;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import util.CrewQrOverlay;

import com.whitecoredsto.captainsboard.MainActivity;

// UI tasks that take a string argument from the page bridge.
public final class QrTask implements Runnable {
  public final int kind;
  public final WebAppBridge host;
  public final String payload;
  public QrTask(WebAppBridge host, String payload, int kind) {
    this.kind = kind; this.host = host; this.payload = payload;
  }
  @Override
  public void run() {
    switch (kind) {
      case 0: // show the crew check-in QR overlay
        // Without the crew QR overlay the payload is ignored.
        if (host.activity.crewQrOverlay != null) {
          // The overlay helper's activity, not host.activity, is the context for every view and
          // for the error toast.
          CrewQrOverlay crewQr = host.activity.crewQrOverlay;
          MainActivity activity = crewQr.activity;
          try {
            // A null payload or one over 200,000 characters is rejected before parsing, and the
            // catch below turns it into a toast.
            if (payload == null || payload.length() > 200_000) {
              throw new IllegalArgumentException("QR payload too large");
            }
            org.json.JSONObject json = new org.json.JSONObject(payload);
            // A missing or malformed qr_matrix throws here, before removeOverlay, so any overlay
            // already on screen stays.
            android.graphics.Bitmap qr = CrewQrOverlay.matrixToBitmap(json.getJSONArray("qr_matrix"));
            // Name and role default to empty; an empty role drops the separator from the name
            // label below.
            String name = json.optString("name", "");
            String role = json.optString("role", "");
            crewQr.removeOverlay();
            FrameLayout overlay = new FrameLayout(activity);
            crewQr.overlayView = overlay;
            overlay.setBackgroundColor(Color.WHITE);
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);

            LinearLayout top = new LinearLayout(activity); top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(Color.rgb(8, 30, 54));
            View back = crewQr.createButton("\u2190 CAPTAIN\u2019S BOARD");
            back.setOnClickListener(new ClickDelegate(crewQr, 0));
            // Width 0 with weight 1 lets the back and PDF buttons split evenly the width left
            // after the fixed 49dp close button.
            top.addView(back, new LinearLayout.LayoutParams(0, crewQr.dp(49), 1f));
            View pdf = crewQr.createButton("PDF A\u00c7 / PRINT");
            pdf.setOnClickListener(new ActionClickListener(crewQr, qr, name, role, 1));
            top.addView(pdf, new LinearLayout.LayoutParams(0, crewQr.dp(49), 1f));
            View close = crewQr.createButton("✕");
            close.setContentDescription("QR ekran\u0131n\u0131 kapat / Close QR");
            close.setOnClickListener(new ClickDelegate(crewQr, 1));
            top.addView(close, new LinearLayout.LayoutParams(crewQr.dp(49), crewQr.dp(49)));
            root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, crewQr.dp(52)));

            root.addView(crewQr.createLabel("CREW CHECK-IN \u00b7 QR", 21), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, crewQr.dp(42)));
            root.addView(crewQr.createLabel(name + (role.isEmpty() ? "" : "  \u00b7  " + role), 14), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, crewQr.dp(30)));
            ImageView img = new ImageView(activity); img.setImageBitmap(qr);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER); img.setAdjustViewBounds(true);
            // Height 0 with weight 1 gives the image all the height left after the fixed rows, 52
            // + 42 + 30 + 42 = 166dp.
            root.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root.addView(crewQr.createLabel("Telefon kameras\u0131 ile okutun \u00b7 Scan with phone camera", 13), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, crewQr.dp(42)));
            overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The overlay is attached last, so an exception in any step above leaves it off
            // screen.
            crewQr.container.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          } catch (Exception e) {
            Toast.makeText(activity, "QR olu\u015fturulamad\u0131: " + e.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
        return;
      case 1: // show the QR text in a dialog
        new AlertDialog.Builder(host.activity)
            .setTitle("Crew Check-In \u00b7 QR").setMessage(payload)
            .setPositiveButton("TAMAM", null).show();
        return;
      case 2: // show the nav bar only for listed values
        if (host.activity.navBar != null) {
          int vis = View.GONE;
          for (String s : MainActivity.ENABLED_MODULES) {
            // A null payload matches no entry, so the bar ends up hidden.
            if (s.equals(payload)) { vis = View.VISIBLE; break; }
          }
          host.activity.navBar.setVisibility(vis);
        }
        return;
      case 3: // route the URL through the activity
        MainActivity.routeUrl(host.activity, payload);
        return;
      // Any kind other than 0 to 3 lands here.
      default: // store the language
        host.activity.injectedLanguage = payload;
        return;
    }
  }
}
