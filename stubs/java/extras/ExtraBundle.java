// Stand-in for the parcelable extras type of a Play services result, used by
// app.parcel.ParcelableResult.
package extras;

import android.os.Parcelable;

public interface ExtraBundle extends Parcelable {
}
