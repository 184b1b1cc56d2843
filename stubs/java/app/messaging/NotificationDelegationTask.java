// Stand-in for Firebase Messaging's notification-delegation step (it hands notification posting
// to Google Play services, which this app has no use for), used by
// app.support.ServiceUtils. It only completes the source.
package app.messaging;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class NotificationDelegationTask implements Runnable {
    public final Context context;
    public final boolean enabled;
    public final TaskCompletionSource<Void> source;

    public NotificationDelegationTask(Context context, boolean enabled, TaskCompletionSource<Void> source) {
        this.context = context;
        this.enabled = enabled;
        this.source = source;
    }

    @Override
    public void run() {
        source.trySetResult(null);
    }
}
