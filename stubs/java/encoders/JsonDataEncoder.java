// Stand-in for the data encoder that Firebase's JSON encoder builder builds (an anonymous class
// inside com.google.firebase.encoders.json.JsonDataEncoderBuilder), used by the library code in
// MultiTask.postRequest: the builder it was built from.
package encoders;

public final class JsonDataEncoder {
    public JsonDataEncoderBuilder builder;
}
