// Stand-in for Play services' generated safe-parcel creators, used by the
// classes in app.parcel (kind 15 ActivityResult, 16 StringListBundle, 17 ParcelableResult). Nothing in
// the app reads these parcels back, so only arrays are made here.
package creator;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator<T> implements Parcelable.Creator<T> {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public T createFromParcel(Parcel source) {
        throw new UnsupportedOperationException("Reading parcel kind " + kind + " is not supported");
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        return (T[]) new Object[size];
    }
}
