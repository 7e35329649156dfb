/*
 * Abstract base for streams over keyed parcel fields. Subclasses supply key seeking, key writing
 * and the making of nested streams. The constructor stores the three lookup maps it is given as
 * they are, so a nested stream built from them uses the same map instances.
 */
package parcel;

import android.util.ArrayMap;

import java.lang.reflect.Method;

/** A keyed-field stream over a parcel, with the caches that its nested streams share. */
public abstract class ParcelBase {
    /**
     * Public and final so that a subclass can hand these same maps to the streams it nests.
     */
    public final ArrayMap<String, Method> readCache;
    public final ArrayMap<String, Method> writeCache;
    public final ArrayMap<String, Class<?>> classCache;

    protected ParcelBase(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class<?>> classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    /** A stream over the field that the parcel is positioned in. */
    public abstract ParcelBase nest();

    /** Moves to the data of the field with this key; false when it is absent. */
    public abstract boolean skipToKey(int key);

    /** Ends the field before, then starts the field with this key. */
    public abstract void writeKey(int key);
}
