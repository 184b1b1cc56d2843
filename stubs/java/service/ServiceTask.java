// Stand-in for datatransport's work initializer (com.google.android.datatransport.runtime
// .scheduling.jobscheduling.WorkInitializer, whose fields are private), named by the decompiled
// fragment DispatchRunnable's default type (as x.j in MultiTask): its guard.
package service;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class ServiceTask extends x.j {
    public SynchronizationGuard executor;
}
