// Stand-in for datatransport's client-metrics builder (ClientMetrics.Builder, whose fields are
// private), used by the library code in MultiTask kind 8.
package transport;

import java.util.List;

public final class ClientMetricsBuilder {
    public String appNamespace;
    public Object window;
    public List<Object> logSourceMetricsList;
    public Object globalMetrics;
}
