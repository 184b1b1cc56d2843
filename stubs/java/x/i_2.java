// Stand-in for datatransport's uploader (com.google.android.datatransport.runtime.scheduling
// .jobscheduling.Uploader, whose fields are private), named by the decompiled fragments TaskRunner
// kind 2 and MultiTask kind 10.
package x;

import android.content.Context;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class i_2 {
    public Context a;
    public EventStore c;
    public WorkScheduler d;
    public SynchronizationGuard f;
    public Object i;

    /** Sends the pending events of the context; this stand-in has no backend to send them to. */
    public void a(TransportContext transportContext, int attempt) {
    }
}
