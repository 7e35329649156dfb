package util;

/** A cache that the streams over one parcel share; nested streams are handed the same ones. */
public final class ParcelCache {
}
