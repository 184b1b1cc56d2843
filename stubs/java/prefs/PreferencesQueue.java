// Stand-in for Firebase Messaging's shared-preferences queue (SharedPreferencesQueue, not public),
// used by the library code in DispatchRunnable type 1.
package prefs;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class PreferencesQueue {
    public ArrayDeque<String> values = new ArrayDeque<>();
    public SharedPreferences prefs;
    public String key;
    public String separator;
}
