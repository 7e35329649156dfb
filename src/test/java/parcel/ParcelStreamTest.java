/*
 * Checks ParcelStream's keyed framing over one shared Parcel. The test writes each value straight
 * to the parcel after its key, closes a stream with END, rewinds, and reads back through a fresh
 * ParcelStream. One case leaves out key 7; the other nests a stream inside field 2.
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {
    /**
     * Closing key written after a stream's last field. It is above every field key these tests
     * use.
     */
    private static final int END = 1000;

    @Test
    public void fieldsOneToTenAreFoundByKeyAndAnAbsentKeyIsNot() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        for (int key = 1; key <= 10; key++) {
            if (key != 7) {
                out.writeKey(key);
                parcel.writeString("field " + key);
            }
        }
        out.writeKey(END);
        // A Parcel reads from its current data position, which sits at the end after writing, so
        // it must be rewound first.
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        for (int key = 1; key <= 10; key++) {
            // Keys are asked for in rising order. For key 7 the call must report false and still
            // let the next call find 8. A value is read only after a true result.
            assertEquals("key " + key, key != 7, in.skipToKey(key));
            if (key != 7) {
                assertEquals("field " + key, parcel.readString());
            }
        }
        parcel.recycle();
    }

    @Test
    public void aNestedStreamKeepsItsOwnFields() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        out.writeKey(1);
        parcel.writeInt(42);
        out.writeKey(2);
        ParcelStream inner = out.nest();
        inner.writeKey(1);
        parcel.writeString("inner");
        inner.writeKey(END);
        out.writeKey(3);
        parcel.writeString("after");
        out.writeKey(END);

        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        // Key 1 is never asked for, so finding key 2 shows that skipToKey passes over the int 42
        // stored under key 1.
        assertTrue(in.skipToKey(2));
        ParcelStream nested = in.nest();
        assertTrue(nested.skipToKey(1));
        assertEquals("inner", parcel.readString());
        // Asked on the outer stream after the nested reader took only its key 1. The call must
        // pass over the rest of the inner stream, including its END, and land on field 3.
        assertTrue(in.skipToKey(3));
        assertEquals("after", parcel.readString());
        parcel.recycle();
    }
}
