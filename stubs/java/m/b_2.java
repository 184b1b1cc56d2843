// Stand-in for a library record that takes named values, named by the decompiled fragment in
// ApiResponseHandler's default kind.
package m;

import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 {
    public final Map<Object, String> values = new LinkedHashMap<>();

    public void d(Object field, String value) {
        values.put(field, value);
    }
}
