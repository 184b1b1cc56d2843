// Stand-in for a library record that takes named values, used by the library code in
// ApiResponseHandler's default kind.
package reports;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Record {
    public final Map<Object, String> values = new LinkedHashMap<>();

    public void add(Object field, String value) {
        values.put(field, value);
    }
}
