// Stand-in for datatransport's work initializer (com.google.android.datatransport.runtime
// .scheduling.jobscheduling.WorkInitializer, whose fields are private), named by the decompiled
// fragment in MultiTask's default kind: its event store b and its work scheduler c.
package x;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

public class j {
    public Object b;
    public WorkScheduler c;
}
