// Stand-in for datatransport's client-metrics builder (LogSourceMetrics/ClientMetrics builders),
// named by the decompiled fragment MultiTask kind 8.
package u0;

import java.util.List;

public final class A_2 {
    public String b;
    public Object c;
    public List<Object> d;
    public Object e;
}
