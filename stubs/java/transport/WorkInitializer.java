// Stand-in for datatransport's work initializer (com.google.android.datatransport.runtime
// .scheduling.jobscheduling.WorkInitializer, whose fields are private), used by the library code
// in DispatchRunnable's default type and MultiTask's default kind: its event store, its work
// scheduler and its guard.
package transport;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class WorkInitializer {
    public Object store;
    public WorkScheduler workScheduler;
    public SynchronizationGuard guard;
}
