// Stand-in for Firebase's JSON object encoder (com.google.firebase.encoders.json
// .JsonValueObjectEncoderContext, not public), used by the library code in MultiTask.postRequest.
// This stand-in writes the value's text as one JSON string.
package encoders;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public final class JsonValueObjectEncoderContext {
    public final JsonWriter jsonWriter;
    private Object value;

    public JsonValueObjectEncoderContext(Writer writer, Object objectEncoders, Object valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
    }

    public JsonValueObjectEncoderContext add(Object value) {
        this.value = value;
        return this;
    }

    public void close() {
        try {
            jsonWriter.value(String.valueOf(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
