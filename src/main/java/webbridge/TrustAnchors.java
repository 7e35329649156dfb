package webbridge;

/** The trust that verifySignature needs before it tries any key; without it no key is tried. */
public final class TrustAnchors {
}
