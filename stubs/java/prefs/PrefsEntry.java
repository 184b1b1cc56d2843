// Stand-in for Firebase Messaging's shared-preferences queue (SharedPreferencesQueue, not public),
// named by the decompiled fragment DispatchRunnable type 1.
package prefs;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public final class PrefsEntry {
    public ArrayDeque<String> values = new ArrayDeque<>();
    public SharedPreferences prefs;
    public String key;
    public String separator;
}
