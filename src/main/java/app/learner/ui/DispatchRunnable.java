package app.learner.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayDeque;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import messaging.ServiceIntent;
import prefs.PrefsEntry;
import scheduling.Scheduler;
import service.ServiceTask;

/**
 * Runs one of four small jobs chosen by type. value must be the type that branch casts to, or a
 * ClassCastException follows.
 */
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
                PrefsEntry prefsEntry = (PrefsEntry) this.value;
                // Holding the deque's lock while iterating keeps writers that lock the same deque
                // from changing it mid-write.
                synchronized ((ArrayDeque) prefsEntry.values) {
                    SharedPreferences.Editor editor = ((SharedPreferences) prefsEntry.prefs).edit();
                    String key = (String) prefsEntry.key;
                    // Each queued entry is stored followed by the separator.
                    StringBuilder builder = new StringBuilder();
                    for (String entry : (ArrayDeque<String>) prefsEntry.values) {
                        builder.append(entry);
                        // The separator also follows the last entry. For entries "a","b" with ","
                        // the stored text is "a,b,", and an empty deque stores "".
                        builder.append((String) prefsEntry.separator);
                    }
                    editor.putString(key, builder.toString()).apply();
                    return;
                }
            }
            case 2: {
                ServiceIntent serviceIntent = (ServiceIntent) this.value;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + serviceIntent.intent.getAction() + " finishing.");
                // The intent is completed even though processing overran, so waiters are released.
                serviceIntent.completion.trySetResult(null);
                return;
            }
            default: {
                ServiceTask serviceTask = (ServiceTask) this.value;
                SynchronizationGuard executor = serviceTask.executor;
                MultiTask callback = new MultiTask(11, serviceTask);
                ((Scheduler) executor).post(callback);
                return;
            }
        }
    }
}
