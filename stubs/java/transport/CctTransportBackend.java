// Stand-in for datatransport's CCT backend (com.google.android.datatransport.cct
// .CctTransportBackend, not public), used by the library code in MultiTask.postRequest: its data
// encoder and its read timeout.
package transport;

import encoders.JsonDataEncoder;

public class CctTransportBackend {
    public JsonDataEncoder dataEncoder;
    public int readTimeout;
}
