// Stand-in for datatransport's CCT backend (com.google.android.datatransport.cct
// .CctTransportBackend, not public), named by the decompiled fragments MultiTask.postRequest and
// ActivityTask kind 3: its encoder a, its read timeout g and its event decoration a(event).
package p;

import com.google.android.datatransport.runtime.EventInternal;

public class c_2 {
    public w0.c_2 a;
    public int g;

    public EventInternal a(EventInternal event) {
        return event;
    }
}
