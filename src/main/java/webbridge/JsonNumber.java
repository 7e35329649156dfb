/*
 * Keeps a number's exact source text so that writeJsonValue writes it back unchanged.
 */
package webbridge;

public final class JsonNumber {
    public final String text;

    public JsonNumber(String str) {
        this.text = str;
    }

    @Override
    public final String toString() {
        return this.text;
    }
}
