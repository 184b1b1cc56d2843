// Stand-in for datatransport's default scheduler (com.google.android.datatransport.runtime
// .scheduling.DefaultScheduler, whose fields are private), named by the decompiled fragment
// ActivityTask kind 3.
package w;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import java.util.logging.Logger;

public class a_2 {
    public static final Logger f = Logger.getLogger("TransportRuntime");
    public BackendRegistry c;
    public Object e;
}
