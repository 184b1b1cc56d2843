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

/**
 * A runnable whose fields mean different things per kind; the constructor used fixes kind.
 */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object value;
    public final Object callback;
    public final Object context;
    public final int index;

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.callback;
        Object obj2 = this.context;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj2;
                Function1 resultCallback = (Function1) obj;
                // The count drops before the finishing check, so it still decreases when the
                // result is thrown away.
                mainActivity.loadingCount--;
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View view = mainActivity.loadingView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("loading");
                        throw null;
                    }
                    view.setVisibility(!mainActivity.hasProgress() ? 8 : 0);
                    // index is the screen generation captured when the load began. A result from
                    // an earlier generation is dropped, and only the spinner is updated.
                    if (this.index == mainActivity.screenGeneration) {
                        resultCallback.invoke(this.value);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Function0 task = (Function0) this.value;
                MainActivity mainActivity2 = (MainActivity) obj2;
                Function1 resultCallback2 = (Function1) obj;
                int i = MainActivity.VERSION_CODE_UNUSED;
                try {
                    // Success and failure are both posted to the UI thread with the same
                    // generation, so the staleness check covers both paths. Only Exception is
                    // caught here.
                    Object call = task.invoke();
                    mainActivity2.runOnUiThread(new TaskRunner(mainActivity2, this.index, resultCallback2, call));
                    return;
                } catch (Exception e) {
                    mainActivity2.runOnUiThread(new LoadErrorRunnable(mainActivity2, this.index, e));
                    return;
                }
            default:
                x.i_2 networkTask = (x.i_2) obj2;
                TransportContext transportContext = (TransportContext) obj;
                Runnable runnable = (Runnable) this.value;
                SynchronizationGuard executor2 = networkTask.f;
                try {
                    EventStore batch = networkTask.c;
                    // This NullPointerException is not caught by the SynchronizationException handler, but the
                    // finally block still runs.
                    Objects.requireNonNull(batch);
                    ((y.i_2) executor2).f(new MultiTask(9, batch));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) networkTask.a.getSystemService("connectivity")).getActiveNetworkInfo();
                    // With no connected network the work is queued on the executor instead of run
                    // directly.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        ((y.i_2) executor2).f(new x.f_2(networkTask, transportContext, this.index));
                        return;
                    } else {
                        networkTask.a(transportContext, this.index);
                        return;
                    }
                } catch (SynchronizationException unused) {
                    networkTask.d.schedule(transportContext, this.index + 1, false);
                    return;
                } finally {
                    // runnable runs on every exit path: success, the SynchronizationException case, or any other
                    // exception.
                    runnable.run();
                }
        }
    }

    public TaskRunner(MainActivity mainActivity, int i, Function1 resultCallback, Object obj) {
        this.kind = 0;
        this.context = mainActivity;
        this.index = i;
        this.callback = resultCallback;
        this.value = obj;
    }

    public TaskRunner(Function0 task, MainActivity mainActivity, int i, Function1 resultCallback) {
        this.kind = 1;
        this.value = task;
        this.context = mainActivity;
        this.index = i;
        this.callback = resultCallback;
    }

    public TaskRunner(x.i_2 networkTask, TransportContext transportContext, int i, Runnable runnable) {
        this.kind = 2;
        this.context = networkTask;
        this.callback = transportContext;
        this.index = i;
        this.value = runnable;
    }
}
