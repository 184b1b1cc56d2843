// Stand-in for the CCT backend's HTTP response (CctTransportBackend.HttpResponse, not public),
// named by the decompiled fragment MultiTask.postRequest.
package p;

import java.net.URL;

public final class b_2 {
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public b_2(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
