/*
 * Covers the report preview, the HTML to PDF path, the in-app PDF viewer and the crew QR overlay.
 * Every test starts from the board and drives the bridge or the on-screen buttons through Screen,
 * then checks the layouts and files the activity keeps as fields, each of which becomes null once
 * its view is closed. PDFs made here come from MainActivity.writePdf with a small blank bitmap and
 * are handed to PdfBridge as Base64, so the viewer is tested without a page. The overlay WebView's
 * load is finished by hand and the main looper is run past its delay before the result is checked.
 */
package com.whitecoredsto.captainsboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import util.CrewQrOverlay;
import webbridge.PdfBridge;
import webbridge.WebAppBridge;

@RunWith(RobolectricTestRunner.class)
public class PreviewPdfTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void board() {
        activity = Screen.board();
        bridge = (WebAppBridge) shadow(activity.mainWebView).getJavascriptInterface("WhiteCorePlatform");
    }

    private static ShadowWebView shadow(WebView view) {
        return Shadow.extract(view);
    }

    /**
     * A one-page PDF of a 4 by 6 blank bitmap, read back as bytes.
     */
    private byte[] aPdf() throws Exception {
        File file = new File(activity.getCacheDir(), "made.pdf");
        MainActivity.writePdf(file, false, Collections.singletonList(Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888)));
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The session id must match the activity's, or PdfBridge drops the file; the viewer opens on
     * the main looper, hence the wait.
     */
    private void openViewer() throws Exception {
        new PdfBridge(activity).openPdfBase64(activity.sessionId, Base64.encodeToString(aPdf(), Base64.NO_WRAP));
        Screen.settleUntil(() -> activity.pdfLayout != null);
    }

    @Test
    public void aReportShowsInThePreviewAndBackAndCloseRemoveIt() {
        // The HTML is loaded against LOCAL_BASE so its relative links resolve to the app's assets,
        // and the title becomes reportTitle.
        bridge.previewHtml("<h1>Logbook</h1>", "Log 12 May");
        assertEquals("Log 12 May", activity.reportTitle);
        ShadowWebView.LoadDataWithBaseURL page = shadow(activity.previewWebView).getLastLoadDataWithBaseURL();
        assertEquals(MainActivity.LOCAL_BASE, page.baseUrl);
        assertEquals("<h1>Logbook</h1>", page.data);
        // BACK, the cross and the system back each remove the preview; each removal is checked
        // after a fresh preview.
        Screen.press(activity, "← BACK");
        assertNull(activity.previewWebView);
        bridge.previewHtml("<p>x</p>", "x");
        Screen.press(activity, "✕");
        assertNull(activity.previewLayout);
        bridge.previewHtml("<p>x</p>", "x");
        activity.onBackPressed();
        assertNull(activity.previewLayout);
    }

    @Test
    public void aPopupOpensInThePreviewAndClosingItsWindowClosesIt() {
        WebChromeClient chrome = shadow(activity.mainWebView).getWebChromeClient();
        // The popup is asked for through a WebViewTransport message; the preview WebView is put in
        // the transport, with a default report title.
        WebView.WebViewTransport transport = activity.mainWebView.new WebViewTransport();
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(activity.mainWebView, false, true, message));
        assertEquals(activity.previewWebView, transport.getWebView());
        assertEquals("CaptainsBoard_Report", activity.reportTitle);
        // The page inside the popup closing its window also removes the preview.
        shadow(activity.previewWebView).getWebChromeClient().onCloseWindow(activity.previewWebView);
        assertNull(activity.previewWebView);
    }

    @Test
    public void thePreviewsPdfButtonWritesTheReportAndOpensItInTheViewer() throws Exception {
        // The slash and the space in the title become underscores in the file name, so Log 12/May
        // gives Log_12_May.pdf.
        bridge.previewHtml("<h1>Logbook</h1>", "Log 12/May");
        Screen.press(activity, "PDF");
        assertEquals("Preparing the PDF…", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.pdfLayout);
        assertEquals("Log_12_May.pdf", activity.pdfFile.getName());
        // ISO-8859-1 maps each byte to one character, so the header compares exactly.
        assertTrue(new String(Files.readAllBytes(activity.pdfFile.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));
    }

    @Test
    public void htmlToPdfSharesThePdfAndFallsBackToThePreviewWhenItCannotBeWritten() throws Exception {
        // The test ends the overlay's load itself and then runs the looper 500 ms so the delayed
        // render and share happen.
        bridge.htmlToPdf("Crew List", "<p>crew</p>", "share", false);
        WebView overlay = activity.overlayWebView;
        shadow(overlay).getWebViewClient().onPageFinished(overlay, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(activity.overlayWebView);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());

        // A plain file now sits where the PDF folder belongs, so writing fails and the path falls
        // back to the preview with the same title and HTML.
        assertTrue(new File(activity.getCacheDir(), "acme_generated_pdfs").renameTo(new File(activity.getCacheDir(), "moved")));
        assertTrue(new File(activity.getCacheDir(), "acme_generated_pdfs").createNewFile());
        bridge.htmlToPdf("Crew List", "<p>crew</p>", "view", true);
        overlay = activity.overlayWebView;
        shadow(overlay).getWebViewClient().onPageFinished(overlay, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("The PDF could not be made", ShadowToast.getTextOfLatestToast());
        assertEquals("Crew List", activity.reportTitle);
        assertEquals("<p>crew</p>", shadow(activity.previewWebView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPagePdfOpensInTheViewerOnlyForThisSessionAndOnlyWhenItIsAPdf() throws Exception {
        PdfBridge pdf = new PdfBridge(activity);
        // A wrong session id and bytes that are not a PDF are both dropped, so one idle leaves no
        // viewer.
        pdf.openPdfBase64("another-session", Base64.encodeToString(aPdf(), Base64.NO_WRAP));
        pdf.openPdfBase64(activity.sessionId, Base64.encodeToString("<html>not a pdf</html>".getBytes(), Base64.NO_WRAP));
        Screen.settleUntil(() -> true);
        assertNull(activity.pdfLayout);
        openViewer();
        // The viewer's copy lives in bluefin_generated_pdfs and the folder holds just that one
        // file.
        assertTrue(activity.pdfFile.getParentFile().getName().equals("bluefin_generated_pdfs"));
        assertEquals(1, activity.pdfFile.getParentFile().list().length);
    }

    @Test
    public void theViewerSavesSharesPagesAndCloses() throws Exception {
        openViewer();
        // SAVE asks for a place to create the document; the result URI gets a byte-for-byte copy
        // of the viewer's file.
        Screen.press(activity, "SAVE");
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File chosen = new File(activity.getFilesDir(), "chosen.pdf");
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(Files.readAllBytes(activity.pdfFile.toPath()), Files.readAllBytes(chosen.toPath()));
        assertNull(activity.pendingImportFile);

        Screen.press(activity, "Share");
        assertEquals("application/pdf", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // PRINT shows no toast.
        Screen.press(activity, "PRINT");
        assertNull(ShadowToast.getTextOfLatestToast());
        // The PDF has one page, so stepping back and forward keeps the index at 0.
        Screen.press(activity, "‹");
        Screen.press(activity, "›");
        assertEquals(0, activity.pdfPageIndex);
        activity.onBackPressed();
        assertNull(activity.pdfLayout);
    }

    @Test
    public void theCrewQrShowsItsCodeMakesItsPdfAndCloses() {
        // Both 1 and true count as dark modules, and 0 and false as light; name and role are shown
        // joined by a spaced dot.
        String crew = "{\"qr_matrix\":[[1,0],[false,true]],\"name\":\"Ayşe Kaya\",\"role\":\"Deckhand\"}";
        bridge.showCrewQr(crew);
        assertTrue(Screen.texts(activity).contains("Ayşe Kaya  ·  Deckhand"));
        // Making the PDF closes the overlay and opens the viewer; the ş in the name becomes an
        // underscore in the file name.
        Screen.press(activity, "PDF AÇ / PRINT");
        assertNull(activity.crewQrOverlay.overlayView);
        assertEquals("Crew_QR_Ay_e_Kaya.pdf", activity.pdfFile.getName());
        assertNotNull(activity.pdfLayout);
        bridge.showCrewQr(crew);
        Screen.press(activity, "← CAPTAIN’S BOARD");
        assertNull(activity.crewQrOverlay.overlayView);
        // Without a qr_matrix no overlay opens and a toast reports the failure.
        bridge.showCrewQr("{\"name\":\"No code\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR oluşturulamadı"));
        bridge.crewQrError("The check-in link failed");
        assertTrue(Screen.texts(activity).contains("The check-in link failed"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQrBitmapDrawsDarkModulesBlackInsideAQuietZone() throws Exception {
        // A 2 by 2 matrix gives an 80 pixel image; the samples at 36 and 44 lie either side of its
        // centre line, so each falls in a different module, while the corner at 2 lies in the
        // white margin.
        Bitmap qr = CrewQrOverlay.matrixToBitmap(new JSONArray("[[1,0],[false,true]]"));
        assertEquals(80, qr.getWidth());
        assertEquals(Color.WHITE, qr.getPixel(2, 2));
        assertEquals(Color.BLACK, qr.getPixel(36, 36));
        assertEquals(Color.WHITE, qr.getPixel(44, 36));
        assertEquals(Color.WHITE, qr.getPixel(36, 44));
        assertEquals(Color.BLACK, qr.getPixel(44, 44));
    }
}
