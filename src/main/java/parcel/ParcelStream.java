/*
 * Walks and builds a keyed field layout inside an Android Parcel, where each field starts with an
 * int size followed by an int key. skipToKey reads headers forward from position toward end,
 * hopping by each size, while writeKey records where each header lands in offsets and fills in the
 * previous field's size once the next key begins. nest opens a child stream over the current
 * field's bytes that shares the three method and class caches.
 */
package parcel;

import android.util.ArrayMap;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public final class ParcelStream extends ParcelBase {
   /**
    * Header position for each written key, read back by writeKey to patch that field's size.
    */
   public final SparseIntArray offsets = new SparseIntArray();
   public int lastKey = -1;
   public int currentKey = -1;
   public int position;
   public final int end;
   public final String indent;
   public final android.os.Parcel parcel;
   public final int start;

   public ParcelStream(android.os.Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
   }

   public ParcelStream(android.os.Parcel parcel, int start, int end, String indent, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class<?>> classCache) {
      super(readCache, writeCache, classCache);
      this.parcel = parcel;
      this.start = start;
      this.end = end;
      this.position = start;
      this.indent = indent;
   }

   @Override
   public final ParcelStream nest() {
      // The child runs from the parcel's current position to the end of the field last found by
      // skipToKey; if nothing was read yet (position still equals start) it inherits this stream's
      // end.
      return new ParcelStream(this.parcel, this.parcel.dataPosition(), this.position == this.start ? this.end : this.position, this.indent + "  ", this.readCache, this.writeCache, this.classCache);
   }

   // Keys are compared as numbers; each field's size already covers its 8-byte header.
   @Override
   public final boolean skipToKey(int key) {
      while (this.position < this.end) {
         if (this.currentKey == key) {
            return true;
         }
         // Fields sit in ascending key order, so a larger key means the wanted one is absent.
         if (this.currentKey > key) {
            return false;
         }
         this.parcel.setDataPosition(this.position);
         int size = this.parcel.readInt();
         this.currentKey = this.parcel.readInt();
         // Example: a header at 100 with size 24 moves position to 124, the next header, while the
         // parcel itself stays just past the key, at the field's body.
         this.position += size;
      }
      return this.currentKey == key;
   }

   // Back-fills the size of the previous field, then writes a size placeholder and the new key.
   @Override
   public final void writeKey(int key) {
      if (this.lastKey >= 0) {
         int header = this.offsets.get(this.lastKey);
         int cursor = this.parcel.dataPosition();
         this.parcel.setDataPosition(header);
         // Example: a header at 40 with the cursor at 72 stores 32, so the size counts the header
         // too.
         this.parcel.writeInt(cursor - header);
         this.parcel.setDataPosition(cursor);
      }
      this.lastKey = key;
      this.offsets.put(key, this.parcel.dataPosition());
      this.parcel.writeInt(0);
      this.parcel.writeInt(key);
   }
}
