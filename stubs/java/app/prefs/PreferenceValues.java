// Stand-in for DataStore's mutable preferences (androidx.datastore.preferences.core
// MutablePreferences), used by app.support.ServiceUtils and
// ResponseHandler's default kind.
package app.prefs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PreferenceValues {
    public final Map<PreferenceKey, Object> map = new LinkedHashMap<>();

    @SuppressWarnings("rawtypes")
    public Map asMap() {
        return Collections.unmodifiableMap(map);
    }

    public void putSet(PreferenceKey key, Set<?> value) {
        map.put(key, Collections.unmodifiableSet(value));
    }

    public void putValue(PreferenceKey key, Object value) {
        map.put(key, value);
    }
}
