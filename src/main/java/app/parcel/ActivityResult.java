/*
 * Parcelable holder for an activity result: request code, result code and an optional data intent.
 * It is written as three numbered fields inside one object header. Reading goes through CREATOR, a
 * shared ParcelableCreator built with 15.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.ParcelableCreator;
import util.ParcelIo;

public final class ActivityResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelableCreator(15);

    public final Intent data;
    public final int requestCode;
    public final int resultCode;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // start is kept so endHeader can close the object opened here, and every field must be
        // written between these two calls.
        int start = ParcelIo.beginHeader(dest, 20293);
        // Field 1 has a header with size 4, matching the single int written next, and field 2
        // repeats the pattern.
        ParcelIo.writeHeader(dest, 1, 4);
        dest.writeInt(this.requestCode);
        ParcelIo.writeHeader(dest, 2, 4);
        dest.writeInt(this.resultCode);
        // The data intent becomes field 3. Its write depends on ParcelIo.writeParcelable,
        // including when data is null.
        ParcelIo.writeParcelable(dest, 3, this.data, flags);
        ParcelIo.endHeader(dest, start);
    }
}
