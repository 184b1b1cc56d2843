// Stand-in for datatransport's default scheduler (com.google.android.datatransport.runtime
// .scheduling.DefaultScheduler, whose fields are private), used by the library code in
// ActivityTask kind 3.
package transport;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.logging.Logger;

public class DefaultScheduler {
    public static final Logger LOGGER = Logger.getLogger("TransportRuntime");
    public BackendRegistry backendRegistry;
    public SynchronizationGuard guard;
}
