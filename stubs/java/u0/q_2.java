// Stand-in for datatransport's critical-section lambdas (inside SQLiteEventStore and
// DefaultScheduler), named by the decompiled fragments MultiTask kind 8 and ActivityTask kind 3.
package u0;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class q_2 implements SynchronizationGuard.CriticalSection<Object> {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public q_2(Object first, Object second, Object third, int kind) {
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
