// Stand-in for the parcelable value type of a Play services result, used by
// app.parcel.ParcelableResult.
package result;

import android.os.Parcelable;

public interface ResultHolder extends Parcelable {
}
