/*
 * Runs one of four deferred jobs picked by kind, keeping its inputs in three untyped slots whose
 * meaning depends on that kind. Kind 0 runs a JSON-producing task and posts a kind-1 ActivityTask
 * back through runOnUiThread. Kind 1 then hides the progress view and passes the JSON to the
 * result callback. Kind 2 lets an EnhancedIntentService handle an intent and then completes a
 * TaskCompletionSource. The default branch finds the context's transport backend, stores the
 * decorated event inside the scheduler's guard, and reports the outcome to scheduleCallback.
 */
package app.learner.ui;

import android.content.Intent;
import android.view.View;

import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import transport.DefaultScheduler;
import transport.StoreSection;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run. Values 0, 1 and 2 have their own cases, and every other value
     * takes the default branch.
     */
    public final int kind;
    /**
     * The slots are read back in run as first, second and third, and each case casts them to the
     * types it expects.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    /** Told the outcome of a kind-3 scheduling; null for the other kinds. */
    public final TransportScheduleCallback scheduleCallback;

    /**
     * General constructor, used for kinds 0 and 2. It leaves scheduleCallback null.
     */
    public ActivityTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
        this.scheduleCallback = null;
    }

    /**
     * The activity goes in the second slot and the JSON in the first, matching the casts in case
     * 1.
     */
    public ActivityTask(LearnerAccessActivity learnerAccessActivity, Function1 resultCallback, JSONObject jsonObject) {
        this.kind = 1;
        this.secondary = learnerAccessActivity;
        this.tertiary = resultCallback;
        this.primary = jsonObject;
        this.scheduleCallback = null;
    }

    /**
     * The scheduler, context and event fill the three slots in order, and the callback gets its
     * own field.
     */
    public ActivityTask(DefaultScheduler scheduler, TransportContext transportContext, TransportScheduleCallback callback, EventInternal event) {
        this.kind = 3;
        this.primary = scheduler;
        this.secondary = transportContext;
        this.tertiary = event;
        this.scheduleCallback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object third = this.tertiary;
        Object second = this.secondary;
        Object first = this.primary;
        switch (this.kind) {
            case 0:
                Function0 task = (Function0) first;
                LearnerAccessActivity learnerAccessActivity = (LearnerAccessActivity) second;
                Function1 resultCallback = (Function1) third;
                try {
                    // The task is invoked on the calling thread, and only its result is posted to
                    // the UI thread. Any Exception posts a TaskRunnable of tag 0 instead. Errors
                    // are not caught.
                    learnerAccessActivity.runOnUiThread(new ActivityTask(learnerAccessActivity, resultCallback, (JSONObject) task.invoke()));
                    return;
                } catch (Exception e) {
                    learnerAccessActivity.runOnUiThread(new TaskRunnable(0, learnerAccessActivity, e));
                    return;
                }
            case 1:
                LearnerAccessActivity accessActivity = (LearnerAccessActivity) second;
                Function1 onResult = (Function1) third;
                JSONObject result = (JSONObject) first;
                // The flag is cleared before the lifecycle check, so it is reset even when a
                // finishing or destroyed activity drops the result.
                accessActivity.requestInFlight = false;
                if (!accessActivity.isFinishing() && !accessActivity.isDestroyed()) {
                    View view = accessActivity.progress;
                    if (view == null) {
                        // A missing progress view throws here before the callback is reached.
                        Intrinsics.throwUninitializedPropertyAccessException("progress");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    onResult.invoke(result);
                    return;
                }
                // The result is discarded without invoking onResult.
                break;
            case 2:
                EnhancedIntentService intentHandler = (EnhancedIntentService) first;
                Intent intent = (Intent) second;
                TaskCompletionSource completable = (TaskCompletionSource) third;
                try {
                    intentHandler.handleIntent(intent);
                    return;
                } finally {
                    completable.setResult(null);
                }
            default:
                DefaultScheduler eventScheduler = (DefaultScheduler) first;
                TransportContext transportContext = (TransportContext) second;
                String backendName = transportContext.getBackendName();
                EventInternal event = (EventInternal) third;
                // Fails with NullPointerException if the scheduler slot is null.
                eventScheduler.getClass();
                Logger logger = DefaultScheduler.LOGGER;
                try {
                    // An unregistered backend name, or any exception while scheduling, is logged
                    // and handed to the callback; nothing is thrown.
                    TransportBackend transportBackend = eventScheduler.backendRegistry.get(backendName);
                    if (transportBackend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        this.scheduleCallback.onSchedule(new IllegalArgumentException(message));
                        return;
                    } else {
                        // The backend decorates the event before it is stored. StoreSection tag 1
                        // does the storing inside the guard's critical section, and the callback
                        // is told success (null) only after that section returns.
                        eventScheduler.guard.runCriticalSection(new StoreSection(eventScheduler, transportContext, transportBackend.decorate(event), 1));
                        this.scheduleCallback.onSchedule(null);
                        return;
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    this.scheduleCallback.onSchedule(e);
                    return;
                }
        }
    }
}
