// Stand-in for Play services' queued task listener (internal to com.google.android.gms.tasks),
// used by the library code in app.support.ServiceUtils: runs the listener that fits the
// task's outcome on its executor.
package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class CancelListenerEntry {
    public final Executor executor;
    public final Object listener;

    public CancelListenerEntry(Executor executor, Object listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    void deliver(CompletableTask<?> task) {
        executor.execute(() -> {
            if (task.canceled) {
                if (listener instanceof OnCanceledListener) ((OnCanceledListener) listener).onCanceled();
            } else if (task.isSuccessful()) {
                if (listener instanceof OnSuccessListener) ((OnSuccessListener<Object>) listener).onSuccess(task.getResult());
            } else if (listener instanceof OnFailureListener) {
                ((OnFailureListener) listener).onFailure(task.getException());
            }
        });
    }
}
