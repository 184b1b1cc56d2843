// Stand-in for datatransport's "no network: try later" step (a lambda inside Uploader), named by
// the decompiled fragment TaskRunner kind 2.
package x;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class f_2 implements SynchronizationGuard.CriticalSection<Object> {
    public final i_2 uploader;
    public final TransportContext transportContext;
    public final int attempt;

    public f_2(i_2 uploader, TransportContext transportContext, int attempt) {
        this.uploader = uploader;
        this.transportContext = transportContext;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        uploader.d.schedule(transportContext, attempt + 1);
        return null;
    }
}
