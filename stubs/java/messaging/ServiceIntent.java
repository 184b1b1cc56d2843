// Stand-in for Firebase Messaging's bound-service request (WithinAppServiceConnection.BindRequest,
// not public), used by DispatchRunnable type 2 and MultiTask kind 6.
package messaging;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ServiceIntent {
    public Intent intent;
    public final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
}
