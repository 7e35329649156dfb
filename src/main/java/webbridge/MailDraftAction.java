/*
 * Recipient, subject and body are fixed when the task is made. run stores this very object in the
 * activity's mailDraft and replaces any earlier draft.
 */
package webbridge;

/** Keeps the page's mail draft on the activity for the next share of a report PDF. */
public final class MailDraftAction implements Runnable {
    public final WebAppBridge bridge;
    public final String to;
    public final String subject;
    public final String body;

    public MailDraftAction(WebAppBridge bridge, String to, String subject, String body) {
        this.bridge = bridge;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public void run() {
        bridge.activity.mailDraft = this;
    }
}
