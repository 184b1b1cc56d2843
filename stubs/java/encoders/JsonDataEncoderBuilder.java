// Stand-in for Firebase's JSON encoder settings (com.google.firebase.encoders.json
// .JsonDataEncoderBuilder, whose fields are private), used by the library code in
// MultiTask.postRequest.
package encoders;

public final class JsonDataEncoderBuilder {
    public Object objectEncoders;
    public Object valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
