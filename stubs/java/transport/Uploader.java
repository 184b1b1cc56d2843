// Stand-in for datatransport's uploader (com.google.android.datatransport.runtime.scheduling
// .jobscheduling.Uploader, whose fields are private), used by the library code in TaskRunner
// kind 2 and MultiTask kind 10.
package transport;

import android.content.Context;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class Uploader {
    public Context context;
    public EventStore eventStore;
    public WorkScheduler workScheduler;
    public SynchronizationGuard guard;
    public Object clientHealthMetricsStore;

    /** Sends the pending events of the context; this stand-in has no backend to send them to. */
    public void logAndUpdateState(TransportContext transportContext, int attempt) {
    }
}
