// Stand-in for a library's DataStore-backed store of recently used names (its keys and lookups),
// used by the library code in ResponseHandler's default kind.
package keycache;

import java.util.Map;
import java.util.Set;

import app.prefs.PreferenceKey;
import app.prefs.PreferenceValues;

public final class NameStore {
    public static final PreferenceKey ACTIVE_KEY = new PreferenceKey("last-used");
    public static final PreferenceKey COUNTER_KEY = new PreferenceKey("count");

    /** The set-valued key whose set holds name, or null. */
    public PreferenceKey find(PreferenceValues values, String name) {
        for (Map.Entry<PreferenceKey, Object> entry : values.map.entrySet()) {
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void removeKey(PreferenceValues values, String name) {
        PreferenceKey key = find(values, name);
        if (key != null) {
            java.util.HashSet<Object> set = new java.util.HashSet<>((Set<?>) values.map.get(key));
            set.remove(name);
            values.putSet(key, set);
        }
    }
}
