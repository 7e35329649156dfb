/*
 * Runs a UI action on a subject and body by kind: kind 0 sends the body as HTML through a share
 * chooser, and any other kind passes both to the activity's showReport.
 */
package webbridge;

import android.widget.Toast;

// UI tasks that take a subject and a body.
public final class ShareTask implements Runnable {
  public final int kind;
  public final WebAppBridge host;
  public final String subject, body;
  public ShareTask(WebAppBridge host, String subject, String body, int kind) {
    this.kind = kind; this.host = host; this.subject = subject; this.body = body;
  }
  @Override
  public void run() {
    switch (kind) {
      case 0: { // share as HTML through a chooser
        android.content.Context ctx = host.activity;
        try {
          android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
          i.setType("text/html");
          i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
          // The body is converted from HTML markup into styled text before it goes into
          // EXTRA_TEXT.
          i.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html.fromHtml(body, android.text.Html.FROM_HTML_MODE_LEGACY));
          ctx.startActivity(android.content.Intent.createChooser(i, "E-posta / Paylaş"));
        } catch (Exception e) {
          Toast.makeText(ctx, "Paylaşım uygulaması bulunamadı", Toast.LENGTH_LONG).show();
        }
        return;
      }
      default: { // hand the report to the activity
        // showReport takes the body first and the subject second.
        host.activity.showReport(body, subject);
        return;
      }
    }
  }
}
