// Stand-in for Play services' direct executor (internal to com.google.android.gms.tasks
// TaskExecutors), used by app.support.ServiceUtils.
package app.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutorHolder {
    public static final Executor direct = Runnable::run;

    private TaskExecutorHolder() {
    }
}
