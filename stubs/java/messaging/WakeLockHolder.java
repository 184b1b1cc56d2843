// Stand-in for Firebase Messaging's wake-lock holder (com.google.firebase.messaging
// .WakeLockHolder, not public; wake locks are a device feature), used by the library code in
// MultiTask kind 5.
package messaging;

import android.content.Intent;

public final class WakeLockHolder {
    private WakeLockHolder() {
    }

    /** Releases the wake lock held for a wakeful intent; this stand-in holds none. */
    public static void completeWakefulIntent(Intent intent) {
    }
}
