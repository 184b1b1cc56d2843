/*
 * Runnable whose behaviour is picked by type. Its value is cast to the class that case expects, so
 * type and value must match or a ClassCastException follows. Type 0 re-enables an EditText. Type 1
 * writes a PreferencesQueue's entries to SharedPreferences as one joined string. Type 2 finishes a
 * messaging service intent that ran too long. Any other type runs MultiTask kind 11 inside the
 * WorkInitializer's synchronization guard.
 */
package app.learner.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import messaging.ServiceIntent;
import prefs.PreferencesQueue;
import transport.WorkInitializer;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object value;

    public DispatchRunnable(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((EditText) this.value).setEnabled(true);
                return;
            case 1: {
                PreferencesQueue queue = (PreferencesQueue) this.value;
                // Joining under the lock on the values collection means no thread holding that
                // same lock can change it mid-loop.
                synchronized (queue.values) {
                    SharedPreferences.Editor editor = queue.prefs.edit();
                    String key = queue.key;
                    // Each queued entry is stored followed by the separator.
                    StringBuilder builder = new StringBuilder();
                    for (String entry : queue.values) {
                        builder.append(entry);
                        builder.append(queue.separator);
                    }
                    // For entries a and b with separator ",", the stored string is "a,b,". apply
                    // writes in the background without returning a result.
                    editor.putString(key, builder.toString()).apply();
                    return;
                }
            }
            case 2: {
                ServiceIntent serviceIntent = (ServiceIntent) this.value;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + serviceIntent.intent.getAction() + " finishing.");
                // Completing with a null result releases whatever waits on this intent's
                // completion, even though processing did not finish.
                serviceIntent.completion.trySetResult(null);
                return;
            }
            default: {
                WorkInitializer workInitializer = (WorkInitializer) this.value;
                SynchronizationGuard guard = workInitializer.guard;
                MultiTask callback = new MultiTask(11, workInitializer);
                guard.runCriticalSection(callback);
                return;
            }
        }
    }
}
