package webbridge;

// Holder for a text label and its sequence number.
public final class TextPayload {
  /**
   * Plain mutable fields with no checks, so label may be null.
   */
  public String label;
  public int sequence;
}
