// Stand-in for Firebase Messaging's wake-lock holder (com.google.firebase.messaging
// .WakeLockHolder, not public; wake locks are a device feature), named by the decompiled fragment
// MultiTask kind 5.
package u0;

import android.content.Intent;

public final class J_2 {
    private J_2() {
    }

    /** Releases the wake lock held for a wakeful intent; this stand-in holds none. */
    public static void b(Intent intent) {
    }
}
