// Stand-in for a DataStore preferences key (androidx.datastore.preferences.core.Preferences.Key),
// used by app.support.ServiceUtils and ResponseHandler's default kind.
package app.prefs;

public final class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PreferenceKey && ((PreferenceKey) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
