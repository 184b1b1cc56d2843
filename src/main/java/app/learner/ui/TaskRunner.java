/*
 * Three runnables share one class. Kind 1 runs a task on the thread that runs it, then posts to
 * the UI thread either a kind 0 runner holding the result or a LoadErrorRunnable holding the
 * exception, both with the same screen generation. Kind 0 lowers the loading count, refreshes the
 * spinner and delivers the result only while that generation is current. Kind 2 is an upload
 * attempt: it runs a store step under the synchronization guard, then calls logAndUpdateState or
 * schedules the next attempt depending on connectivity, and it runs a completion runnable on every
 * exit.
 */
package app.learner.ui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.Objects;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.MainActivity;

import transport.ScheduleNextAttempt;
import transport.Uploader;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object value;
    public final Object callback;
    public final Object context;
    /**
     * Screen generation for kinds 0 and 1; attempt number for kind 2.
     */
    public final int index;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.context;
                Function1 resultCallback = (Function1) this.callback;
                // Decremented even when the activity is finishing, as on the error path.
                mainActivity.loadingCount--;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View view = mainActivity.loadingView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("loading");
                        throw null;
                    }
                    view.setVisibility(!mainActivity.hasProgress() ? View.GONE : View.VISIBLE);
                    // A result for an earlier screen generation is dropped after the spinner
                    // update.
                    if (this.index == mainActivity.screenGeneration) {
                        resultCallback.invoke(this.value);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Function0 task = (Function0) this.value;
                MainActivity activity = (MainActivity) this.context;
                Function1 onResult = (Function1) this.callback;
                try {
                    Object result = task.invoke();
                    activity.runOnUiThread(new TaskRunner(activity, this.index, onResult, result));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new LoadErrorRunnable(activity, this.index, e));
                    return;
                }
            default:
                Uploader uploader = (Uploader) this.context;
                TransportContext transportContext = (TransportContext) this.callback;
                Runnable runnable = (Runnable) this.value;
                SynchronizationGuard guard = uploader.guard;
                try {
                    EventStore eventStore = uploader.eventStore;
                    // This NullPointerException is not caught by the SynchronizationException
                    // handler, but the finally block still runs.
                    Objects.requireNonNull(eventStore);
                    // A store step runs inside the guard's critical section before the network is
                    // checked.
                    guard.runCriticalSection(new MultiTask(9, eventStore));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // With no connected network the work is queued on the guard instead of run
                    // directly.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        guard.runCriticalSection(new ScheduleNextAttempt(uploader, transportContext, this.index));
                        return;
                    } else {
                        uploader.logAndUpdateState(transportContext, this.index);
                        return;
                    }
                } catch (SynchronizationException unused) {
                    // The guard could not run the section, so the work is rescheduled with the
                    // attempt number raised by one; attempt 2 is rescheduled as attempt 3.
                    uploader.workScheduler.schedule(transportContext, this.index + 1, false);
                    return;
                } finally {
                    // runnable runs on every exit path: success, the SynchronizationException case,
                    // or any other exception.
                    runnable.run();
                }
        }
    }

    public TaskRunner(MainActivity mainActivity, int generation, Function1 resultCallback, Object result) {
        this.kind = 0;
        this.context = mainActivity;
        this.index = generation;
        this.callback = resultCallback;
        this.value = result;
    }

    public TaskRunner(Function0 task, MainActivity mainActivity, int generation, Function1 resultCallback) {
        this.kind = 1;
        this.value = task;
        this.context = mainActivity;
        this.index = generation;
        this.callback = resultCallback;
    }

    public TaskRunner(Uploader uploader, TransportContext transportContext, int attempt, Runnable runnable) {
        this.kind = 2;
        this.context = uploader;
        this.callback = transportContext;
        this.index = attempt;
        this.value = runnable;
    }
}
