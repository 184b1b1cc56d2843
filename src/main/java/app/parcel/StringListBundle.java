/*
 * Parcelable pairing a key with a list of strings, written as safe-parcel fields inside one object
 * header. The list is field 1 and the key is field 2. CREATOR is a shared ParcelableCreator built
 * with 16.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.ParcelableCreator;
import util.ParcelIo;

public final class StringListBundle extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringListBundle> CREATOR = new ParcelableCreator(16);

    public final String key;
    public final List strings;

    public StringListBundle(String key, ArrayList strings) {
        this.strings = strings;
        this.key = key;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelIo.beginHeader(dest, 20293);
        List list = this.strings;
        // A null list is left out entirely rather than written as an empty field 1.
        if (list != null) {
            // Field 1 gets its own begin and end pair, because writeStringList has no fixed size
            // and the header must be closed after it.
            int listStart = ParcelIo.beginHeader(dest, 1);
            dest.writeStringList(list);
            ParcelIo.endHeader(dest, listStart);
        }
        // The key is field 2, and its handling when null is left to ParcelIo.writeString.
        ParcelIo.writeString(dest, 2, this.key);
        ParcelIo.endHeader(dest, start);
    }
}
