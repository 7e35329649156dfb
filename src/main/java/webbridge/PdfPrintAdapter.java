/*
 * Serves an already rendered PDF file to the Android print framework. onLayout reports the file
 * name and the page count given at construction, and onWrite copies the file's bytes unchanged
 * into the print destination.
 */
package webbridge;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Native print path streams the rendered PDF back to Android. */
public final class PdfPrintAdapter extends PrintDocumentAdapter {
  public final File file;
  public final int pageCount;

  public PdfPrintAdapter(File file, int pageCount) {
    this.file = file;
    this.pageCount = pageCount;
  }

  @Override public void onLayout(android.print.PrintAttributes oldAttributes,
      android.print.PrintAttributes newAttributes, CancellationSignal cancellationSignal,
      LayoutResultCallback callback, Bundle metadata) {
    if (cancellationSignal.isCanceled()) {
      callback.onLayoutCancelled();
      return;
    }
    PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
        .setPageCount(pageCount)
        .build();
    // true marks the layout as changed, so the framework asks for a fresh write after each layout.
    callback.onLayoutFinished(info, true);
  }

  @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
      CancellationSignal cancellationSignal, WriteResultCallback callback) {
    try (InputStream input = new FileInputStream(file);
        OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
      byte[] buffer = new byte[32768];
      int read;
      // Cancellation is checked after each 32 KiB read, so a cancel stops the copy before that
      // chunk is written.
      while ((read = input.read(buffer)) != -1) {
        if (cancellationSignal.isCanceled()) {
          callback.onWriteCancelled();
          return;
        }
        output.write(buffer, 0, read);
      }
      output.flush();
      // The requested page ranges are not used: the whole file is copied and reported as all
      // pages.
      callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    } catch (Exception error) {
      callback.onWriteFailed("PDF yazdırılamadı: " + error.getMessage());
    }
  }
}
