// Stand-in for Play services' Task implementation (internal to com.google.android.gms.tasks),
// used by the library code in app.support.ServiceUtils: a result or an exception, and the
// listeners that run once either is set.
package app.tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class CompletableTask<T> {
    public final ArrayDeque<CancelListenerEntry> listenerQueue = new ArrayDeque<>();
    public volatile boolean canceled;
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public void setResult(T value) {
        synchronized (this) {
            result = value;
            complete = true;
        }
        notifyIfComplete();
    }

    public void setException(Exception error) {
        synchronized (this) {
            exception = error;
            complete = true;
        }
        notifyIfComplete();
    }

    public CompletableTask<T> addSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        listenerQueue.add(new CancelListenerEntry(executor, listener));
        notifyIfComplete();
        return this;
    }

    public CompletableTask<T> addFailureListener(Executor executor, OnFailureListener listener) {
        listenerQueue.add(new CancelListenerEntry(executor, listener));
        notifyIfComplete();
        return this;
    }

    /** Hands the outcome to every queued listener once the task is complete. */
    public void notifyIfComplete() {
        if (!isComplete()) {
            return;
        }
        CancelListenerEntry entry;
        while ((entry = listenerQueue.poll()) != null) {
            entry.deliver(this);
        }
    }
}
