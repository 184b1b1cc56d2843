// Stand-in for Firebase's JSON encoder settings (com.google.firebase.encoders.json
// .JsonDataEncoderBuilder, whose fields are private), named by the decompiled fragment
// MultiTask.postRequest.
package j0;

public final class d_2 {
    public Object a;
    public Object b;
    public Object c;
    public boolean d;
}
