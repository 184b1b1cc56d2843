// Stand-in for the CCT backend's HTTP response (CctTransportBackend.HttpResponse, not public),
// used by the library code in MultiTask.postRequest.
package transport;

import java.net.URL;

public final class HttpResponse {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public HttpResponse(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
