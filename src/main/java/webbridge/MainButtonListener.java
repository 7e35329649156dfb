/*
 * Handles the activity's button clicks, with the constructor's action code choosing the behaviour.
 * Codes cover the subscription page, the activation dialog with key entry or QR scan, navigation
 * in the main and preview web views, saving, sharing, printing and paging PDFs, and a licence
 * check for any unlisted code. Each case works on fields of the shared MainActivity, so action 2
 * must build the activation dialog before actions 3 and 4 read licenceKeyInput and scannerDialog.
 */
package webbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.whitecoredsto.captainsboard.MainActivity;

import java.io.File;

/** Main activity button actions. */
public final class MainButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainButtonListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                activity.openSubscriptionPage("", MainActivity.systemLanguage());
                break;
            }
            case 1: {
                activity.finish();
                break;
            }
            case 2: {
                // The key input and dialog are stored on the activity so that actions 3 and 4,
                // wired after show, can read them.
                this.activity.licenceKeyInput = new EditText(this.activity);
                this.activity.licenceKeyInput.setMinLines(5);
                this.activity.licenceKeyInput.setHint("Acmeware activation key");
                TextView titleView = new TextView(this.activity);
                titleView.setText("Captain's Board activation required. Device HWID: " + this.activity.deviceId() + "\nAPK KEY ID: 787EFD7F38A5");
                titleView.setPadding(32, 24, 32, 12);
                // The positive and neutral buttons get null listeners here; their real handlers
                // are attached after show, which keeps the dialog open when a key is rejected.
                // setCancelable(false) stops the back button from dismissing it.
                this.activity.scannerDialog = new AlertDialog.Builder(this.activity)
                        .setTitle("Acmeware Labs - Activation")
                        .setCustomTitle(titleView)
                        .setView(this.activity.licenceKeyInput)
                        .setPositiveButton("ACTIVATE", null)
                        .setNeutralButton("BARKOD / QR OKU", null)
                        .setNegativeButton("EXIT", new DialogExitListener(this.activity, 0))
                        .setCancelable(false)
                        .create();
                this.activity.scannerDialog.setOnShowListener(new ActivationDialogListener(this.activity));
                this.activity.scannerDialog.show();
                break;
            }
            case 3: {
                String key = this.activity.licenceKeyInput.getText().toString().trim();
                // A null result means the key is accepted; it is then saved before the app flow
                // begins. On rejection the key is validated again to get the message shown.
                if (activity.validateLicenceToken(key) == null) {
                    // Mode 0 is Context.MODE_PRIVATE, and apply writes asynchronously.
                    this.activity.getSharedPreferences("wc_license", 0).edit().putString("token", key).apply();
                    this.activity.scannerDialog.dismiss();
                    this.activity.beginAppFlow();
                } else {
                    this.activity.showMessageDialog(this.activity.validateLicenceToken(key));
                }
                break;
            }
            case 4: {
                // Opens the ZXing capture activity limited to QR codes; the result comes back
                // through the activity's result callback, and a failure to open the camera is
                // shown with its exception type.
                try {
                    IntentIntegrator integrator = new IntentIntegrator(this.activity);
                    integrator.setCaptureActivity(CaptureActivity.class);
                    integrator.setPrompt("Acmeware activation QR kodunu okutun");
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    integrator.setDesiredBarcodeFormats("QR_CODE");
                    integrator.initiateScan();
                } catch (Exception scanError) {
                    this.activity.showMessageDialog("QR kamera a\u00e7\u0131lamad\u0131: " + scanError.getClass().getSimpleName() + ": " + scanError.getMessage() + "\nKamera iznini ve APK kurulumunu kontrol edin.");
                }
                break;
            }
            case 5: {
                // An open preview takes priority. Otherwise the main web view goes back in
                // history, then reloads the home URL, and when already on home asks the page
                // itself to go back.
                if (activity.previewWebView != null) {
                    activity.goBackInPreview();
                } else if (activity.mainWebView != null) {
                    if (activity.mainWebView.canGoBack()) {
                        activity.mainWebView.goBack();
                    } else if (activity.homeUrl != null && !activity.homeUrl.equals(activity.mainWebView.getUrl())) {
                        activity.mainWebView.loadUrl(activity.homeUrl);
                    } else {
                        activity.mainWebView.evaluateJavascript("if(history.length>1) history.back();", null);
                    }
                }
                break;
            }
            case 6: {
                if (activity.previewWebView != null) {
                    activity.closePreview();
                } else if (activity.mainWebView != null) {
                    // JSONObject.quote turns the home URL into an escaped JavaScript string
                    // literal; the page's go function is preferred over a full reload when
                    // defined.
                    activity.mainWebView.evaluateJavascript("if(window.go){go('board')}else{location.href=" + org.json.JSONObject.quote(activity.homeUrl) + "}", null);
                }
                break;
            }
            case 7: {
                activity.goBackInPreview();
                break;
            }
            case 8: {
                activity.closePreview();
                break;
            }
            case 9: {
                if (activity.previewWebView != null) {
                    String fileTitle = activity.reportTitle;
                    try {
                        String pageTitle = activity.previewWebView.getTitle();
                        // The page title replaces the report title only when that is null or the
                        // default CaptainsBoard_Report and the page title is non-blank and not a
                        // URL, e.g. a page titled Voyage 12 yields a file titled Voyage 12.
                        if ((fileTitle == null || "CaptainsBoard_Report".equals(fileTitle)) && pageTitle != null && !pageTitle.trim().isEmpty() && !pageTitle.contains("://")) {
                            fileTitle = pageTitle;
                        }
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(activity, activity.label("preparing"), Toast.LENGTH_SHORT).show();
                    // MainTaskRunnable action 2 is passed along as the follow-up task.
                    activity.printToPdf(activity.previewWebView, fileTitle, activity.reportLandscape, "view", new MainTaskRunnable(activity, 2));
                }
                break;
            }
            case 10: {
                try {
                    // Only URLs that isExternalWebUrl accepts go to an external browser; a missing
                    // browser app throws and is reported as a toast.
                    if (activity.previewWebView != null && activity.previewWebView.getUrl() != null && MainActivity.isExternalWebUrl(activity.previewWebView.getUrl())) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.previewWebView.getUrl())));
                    }
                } catch (Exception browserError) {
                    Toast.makeText(activity, "Taray\u0131c\u0131 bulunamad\u0131", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 11: {
                activity.closePreview();
                break;
            }
            case 12: {
                activity.closePdfViewer();
                break;
            }
            case 13: {
                if (activity.pdfFile != null && activity.pdfFile.isFile()) {
                    // The PDF is kept in pendingImportFile while the create-document picker with
                    // request code 7301 is open, and is cleared if no app handles the intent.
                    activity.pendingImportFile = activity.pdfFile;
                    try {
                        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        create.addCategory(Intent.CATEGORY_OPENABLE);
                        create.setType("application/pdf");
                        create.putExtra(Intent.EXTRA_TITLE, activity.pdfFile.getName());
                        activity.startActivityForResult(create, 7301);
                    } catch (Exception saveError) {
                        activity.pendingImportFile = null;
                        Toast.makeText(activity, activity.label("noapp"), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 14: {
                activity.sharePdf(activity.pdfFile);
                break;
            }
            case 15: {
                if (activity.pdfFile != null && activity.pdfFile.isFile()) {
                    File printFile = activity.pdfFile;
                    // The page count is -1 when no renderer is open, and is passed to
                    // PdfPrintAdapter with the file.
                    int pageCount = activity.pdfRenderer == null ? -1 : activity.pdfRenderer.getPageCount();
                    try {
                        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        PrintDocumentAdapter adapter = new PdfPrintAdapter(printFile, pageCount);
                        manager.print("Captains_Board_" + printFile.getName(), adapter, new PrintAttributes.Builder().build());
                    } catch (Exception printError) {
                        Toast.makeText(activity, "Yazd\u0131rma a\u00e7\u0131lamad\u0131: " + printError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 16: {
                activity.closePdfViewer();
                break;
            }
            case 17: {
                // Steps the page index down by one; no bound is checked here.
                activity.renderPdfPage(activity.pdfPageIndex - 1);
                break;
            }
            case 18: {
                activity.renderPdfPage(activity.pdfPageIndex + 1);
                break;
            }
            case 19: {
                // The PDF viewer is closed before the preview when both are open.
                if (activity.pdfLayout != null) {
                    activity.closePdfViewer();
                } else if (activity.previewLayout != null) {
                    activity.closePreview();
                }
                break;
            }
            default: {
                // Any unlisted action code starts a licence check.
                activity.startLicenceCheck();
                break;
            }
        }
    }
}
