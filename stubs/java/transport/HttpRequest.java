// Stand-in for the CCT backend's HTTP request (CctTransportBackend.HttpRequest, not public),
// used by the library code in MultiTask.postRequest.
package transport;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;

import java.net.URL;

public final class HttpRequest {
    public URL url;
    public BatchedLogRequest requestBody;
    public String apiKey;
}
