/*
 * Runs on the UI thread once WebAppBridge.shareFile has checked the content size. run() makes the
 * file name safe, writes the content as UTF-8 into a fixed cache subfolder, and sends an
 * ACTION_SEND chooser with the content URI plus an optional recipient, subject and body. Any
 * exception, from creating the folder, writing, resolving the URI or starting the chooser, is
 * logged and reported with the same "noapp" toast.
 */
package webbridge;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.whitecoredsto.captainsboard.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the given content to a file in the app cache and opens a share
 * chooser for it through the FileProvider, so no file permission is needed.
 */
public final class ShareFileTask implements Runnable {
    public final WebAppBridge bridge;
    public final String fileName;
    public final String mimeType;
    public final String content;
    /**
     * email, subject and text are optional: each is added only when non-empty, and email is
     * trimmed first.
     */
    public final String email;
    public final String subject;
    public final String text;

    public ShareFileTask(WebAppBridge bridge, String fileName, String mimeType, String content, String email, String subject, String text) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.content = content;
        this.email = email;
        this.subject = subject;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String data = this.content;
        MainActivity mainActivity = this.bridge.activity;
        String name = this.fileName;
        // A null name becomes "" and then the default file name below.
        if (name == null) {
            name = "";
        }
        try {
            // Every character other than letters, digits, dot, underscore and hyphen becomes "_",
            // so the name cannot hold a path separator. For example, "../x" becomes ".._x", which
            // starts with a dot and is replaced by the default.
            String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
            if (safeName.isEmpty() || safeName.startsWith(".")) {
                safeName = "CaptainsBoard_Form.html";
            }
            File dir = new File(mainActivity.getCacheDir(), "acme_generated_pdfs");
            // mkdirs runs only when the folder is missing; if it fails, the IOException reaches
            // the outer catch.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cache folder");
            }
            File file = new File(dir, safeName);
            try {
                // An existing file with the same name is truncated and overwritten.
                OutputStream stream = new FileOutputStream(file);
                try {
                    // content is not null here, because WebAppBridge.shareFile drops null content
                    // before posting this task.
                    stream.write(data.getBytes(StandardCharsets.UTF_8));
                    stream.close();
                    // FileProvider maps the file to a content URI under the authority package name
                    // + ".fileprovider", which must match the provider declared in the manifest. A
                    // file outside its configured paths throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    try {
                        String type = this.mimeType;
                        // A null or empty type falls back to application/octet-stream.
                        intent.setType((type == null || type.isEmpty()) ? "application/octet-stream" : this.mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        String address = this.email;
                        if (address != null && !address.trim().isEmpty()) {
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email.trim()});
                        }
                        String subjectLine = this.subject;
                        if (subjectLine != null && !subjectLine.isEmpty()) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, this.subject);
                        }
                        String body = this.text;
                        if (body != null && !body.isEmpty()) {
                            intent.putExtra(Intent.EXTRA_TEXT, this.text);
                        }
                        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen
                        // app read the content URI.
                        intent.setClipData(ClipData.newRawUri(file.getName(), uri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mainActivity.startActivity(Intent.createChooser(intent, mainActivity.label("share")));
                    } catch (Exception e) {
                        Log.w("ACME_MAIL", "Share file failed", e);
                        Toast.makeText(mainActivity, mainActivity.label("noapp"), Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable error) {
                    // Works like try-with-resources: a failure on close is attached to the
                    // original error as suppressed, and the original is rethrown to the catch
                    // below.
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            } catch (Exception e2) {
                Log.w("ACME_MAIL", "Share file failed", e2);
                Toast.makeText(mainActivity, mainActivity.label("noapp"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e3) {
            // Catches failures from creating the folder, which happen before any stream exists.
            Log.w("ACME_MAIL", "Share file failed", e3);
            Toast.makeText(mainActivity, mainActivity.label("noapp"), Toast.LENGTH_LONG).show();
        }
    }
}
