package parcel;

import android.util.SparseIntArray;

import util.ParcelCache;

/**
 * Reads and writes keyed fields in the parcel range from start to end; each field is a size int, a
 * key int, then its data.
 */
public final class ParcelStream extends ParcelBase {
   public final SparseIntArray offsets = new SparseIntArray();
   /**
    * -1 means no field has been written yet, so writeKey has no earlier size to back-fill.
    */
   public int lastKey = -1;
   public int currentKey = -1;
   public int position;
   public final int end;
   public final String indent;
   public final android.os.Parcel parcel;
   public final int start;

   public ParcelStream(android.os.Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelCache(), new ParcelCache(), new ParcelCache());
   }

   public ParcelStream(android.os.Parcel parcel, int i, int i2, String str, ParcelCache parcelCache, ParcelCache parcelCache2, ParcelCache parcelCache3) {
      super(parcelCache, parcelCache2, parcelCache3);
      this.parcel = parcel;
      this.start = i;
      this.end = i2;
      this.position = i;
      this.indent = str;
   }

   @Override
   public final ParcelStream nest() {
      int dataPosition = this.parcel.dataPosition();
      int n = this.position;
      // The child starts at the parcel's current position. It ends at the outer end if nothing has
      // been skipped yet, otherwise at position, which is the next field's header.
      return new ParcelStream(this.parcel, dataPosition, n == this.start ? this.end : n, this.indent + "  ", this.readCache, this.writeCache, this.classCache);
   }

   // Keys are compared as numbers; each field's size already covers its 8-byte header.
   @Override
   public final boolean skipToKey(int n) {
      while (this.position < this.end) {
         int n3 = this.currentKey;
         if (n3 == n) {
            return true;
         }
         // Fields sit in ascending key order, so a larger key means the wanted one is absent.
         if (n3 > n) {
            return false;
         }
         int n4 = this.position;
         this.parcel.setDataPosition(n4);
         n4 = this.parcel.readInt();
         this.currentKey = this.parcel.readInt();
         // The size is measured from the field's header, so this lands on the next header.
         this.position += n4;
      }
      return this.currentKey == n;
   }

   // Back-fills the size of the previous field, then writes a size placeholder and the new key.
   @Override
   public final void writeKey(int i) {
      int n = this.lastKey;
      if (n >= 0) {
         int n2 = this.offsets.get(n);
         int n3 = this.parcel.dataPosition();
         this.parcel.setDataPosition(n2);
         // For example, a header at 100 with the cursor now at 140 gets size 40.
         this.parcel.writeInt(n3 - n2);
         this.parcel.setDataPosition(n3);
      }
      this.lastKey = i;
      // A repeated key overwrites its earlier offset.
      this.offsets.put(i, this.parcel.dataPosition());
      this.parcel.writeInt(0);
      this.parcel.writeInt(i);
   }
}
