// Stand-in for Firebase's JSON object encoder (com.google.firebase.encoders.json
// .JsonValueObjectEncoderContext, not public), named by the decompiled fragment
// MultiTask.postRequest. This stand-in writes the value's text as one JSON string.
package j0;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public final class e_2 {
    public final JsonWriter b;
    private Object value;

    public e_2(Writer writer, Object objectEncoders, Object valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.b = new JsonWriter(writer);
    }

    public e_2 f(Object value) {
        this.value = value;
        return this;
    }

    public void h() {
        try {
            b.value(String.valueOf(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
