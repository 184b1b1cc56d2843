// Stand-in for datatransport's critical-section lambdas (inside SQLiteEventStore and
// DefaultScheduler), used by the library code in MultiTask kind 8 and ActivityTask kind 3.
package transport;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class StoreSection implements SynchronizationGuard.CriticalSection<Object> {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public StoreSection(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        return third;
    }
}
