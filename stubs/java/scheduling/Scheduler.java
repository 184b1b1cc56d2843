// Stand-in for datatransport's SQLite event store in its role as critical-section guard
// (SQLiteEventStore.runCriticalSection), named by the decompiled fragment DispatchRunnable's
// default type (as y.i_2 elsewhere).
package scheduling;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class Scheduler extends y.i_2 {
    public <T> T post(SynchronizationGuard.CriticalSection<T> section) {
        return f(section);
    }
}
