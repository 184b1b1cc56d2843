// Stand-in for Play services' safe-parcel writer (com.google.android.gms.common.internal
// .safeparcel.SafeParcelWriter, whose calls take other arguments), used by the
// classes in app.parcel. A field header is the id in the low 16 bits and the size in the high
// 16 bits, or 0xFFFF there with the size in the next int (what app.support.ServiceUtils reads).
package util;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelIo {
    private ParcelIo() {
    }

    /** Writes a header whose size is filled in by endHeader; returns where the body starts. */
    public static int beginHeader(Parcel dest, int id) {
        dest.writeInt(id | 0xFFFF0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    public static void endHeader(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void writeHeader(Parcel dest, int id, int size) {
        if (size >= 0xFFFF) {
            dest.writeInt(id | 0xFFFF0000);
            dest.writeInt(size);
        } else {
            dest.writeInt(id | (size << 16));
        }
    }

    /** A null value leaves the field out. */
    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags) {
        if (value != null) {
            int start = beginHeader(dest, id);
            value.writeToParcel(dest, flags);
            endHeader(dest, start);
        }
    }

    /** A null value leaves the field out. */
    public static void writeString(Parcel dest, int id, String value) {
        if (value != null) {
            int start = beginHeader(dest, id);
            dest.writeString(value);
            endHeader(dest, start);
        }
    }
}
