// Stand-in for datatransport's "no network: try later" step (a lambda inside Uploader), used by
// the library code in TaskRunner kind 2.
package transport;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class ScheduleNextAttempt implements SynchronizationGuard.CriticalSection<Object> {
    public final Uploader uploader;
    public final TransportContext transportContext;
    public final int attempt;

    public ScheduleNextAttempt(Uploader uploader, TransportContext transportContext, int attempt) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        uploader.workScheduler.schedule(transportContext, attempt + 1);
        return null;
    }
}
