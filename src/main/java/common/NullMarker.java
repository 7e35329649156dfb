/*
 * Wraps one int, set once by the constructor and public, in a final class.
 */
package common;

/** A sentinel object, told apart from others by identity; kind says what it stands for. */
public final class NullMarker {
    public final int kind;

    public NullMarker(int kind) {
        this.kind = kind;
    }
}
