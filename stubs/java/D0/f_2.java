// Stand-in for the CCT backend's HTTP request (CctTransportBackend.HttpRequest, not public),
// named by the decompiled fragment MultiTask.postRequest.
package D0;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;

import java.net.URL;

public final class f_2 {
    public URL c;
    public BatchedLogRequest d_3;
    public String e_3;
}
