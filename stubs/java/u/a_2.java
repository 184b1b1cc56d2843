// Stand-in for datatransport's client metrics (com.google.android.datatransport.runtime.firebase
// .transport.ClientMetrics lacks the static the decompiler left), named by the decompiled
// fragment MultiTask kind 8.
package u;

public final class a_2 {
    public static int e;
}
