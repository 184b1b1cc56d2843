/*
 * Parcelable result that carries an int code, a ResultHolder and an ExtraBundle. They are written
 * as fields 1, 2 and 3 inside one object header. CREATOR is a shared ParcelableCreator built with
 * 17.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.ParcelableCreator;
import extras.ExtraBundle;
import result.ResultHolder;
import util.ParcelIo;

public final class ParcelableResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableResult> CREATOR = new ParcelableCreator(17);

    public final int code;
    public final ExtraBundle extras;
    public final ResultHolder value;

    public ParcelableResult(int code, ResultHolder value, ExtraBundle extras) {
        this.code = code;
        this.value = value;
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start position from beginHeader must reach endHeader after all three fields, or the
        // object is left unclosed.
        int start = ParcelIo.beginHeader(dest, 20293);
        ParcelIo.writeHeader(dest, 1, 4);
        dest.writeInt(this.code);
        // value and extras are nested parcelables written under ids 2 and 3, with flags passed
        // through to them.
        ParcelIo.writeParcelable(dest, 2, this.value, flags);
        ParcelIo.writeParcelable(dest, 3, this.extras, flags);
        ParcelIo.endHeader(dest, start);
    }
}
