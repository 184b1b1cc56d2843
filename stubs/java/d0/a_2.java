// Stand-in for Firebase's thread factory settings (com.google.firebase.concurrent
// .CustomThreadFactory, not public), named by the decompiled fragment TaskRunnable kind 4.
package d0;

import android.os.StrictMode;

public final class a_2 {
    public int c;
    public StrictMode.ThreadPolicy d;
}
