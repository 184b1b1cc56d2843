// Stand-in for DataStore's key factory (androidx.datastore.preferences.core.PreferencesKeys),
// used by ResponseHandler's default kind.
package prefkeys;

import app.prefs.PreferenceKey;

public final class PreferenceKeys {
    private PreferenceKeys() {
    }

    public static PreferenceKey stringSetKey(String name) {
        return new PreferenceKey(name);
    }
}
