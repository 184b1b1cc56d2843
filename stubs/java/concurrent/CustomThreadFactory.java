// Stand-in for Firebase's thread factory settings (com.google.firebase.concurrent
// .CustomThreadFactory, not public), used by the library code in TaskRunnable kind 4.
package concurrent;

import android.os.StrictMode;

public final class CustomThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
