/*
 * Dispatches on tag to one of several unrelated jobs. The target and argument are cast to the
 * types that tag expects, so a mismatched pair fails with ClassCastException. Tag 0 handles a
 * failed sign-in request on the access activity, and tag 1 registers a device token. Tags 2 and 3
 * resolve component providers, and tag 4 runs a command under a thread priority and policy. Tags 5
 * and 6 complete a future or task from a Callable, and any other tag finishes a scheduled job.
 */
package app.learner.ui;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.StrictMode;
import android.view.View;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import app.future.Completer;
import app.future.SettableResult;
import app.learner.LearnerStore;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.json.JSONObject;

import components.LazySet;
import components.OptionalProvider;
import concurrent.CustomThreadFactory;
import concurrent.FirebaseFuture;

/** Runs one of several deferred actions; {@code tag} selects which one. */
public final class TaskRunnable implements Runnable {
    /**
     * Tags 0 to 6 have their own cases; any other value takes the job-finishing default.
     */
    public final int tag;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int tag, Object target, Object argument) {
        this.tag = tag;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.tag) {
            case 0:
                LearnerAccessActivity activity = (LearnerAccessActivity) this.target;
                Exception error = (Exception) this.argument;
                // The flag is cleared before the finishing check, so even an activity that is
                // closing no longer reports a request in flight.
                activity.requestInFlight = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                View view = activity.progress;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                // The spinner is hidden for every error outcome.
                view.setVisibility(View.GONE);
                // Only an ApiException whose detail is MFA_REQUIRED skips this block and takes the
                // code-entry path below.
                if (!(error instanceof ApiException) || !Intrinsics.areEqual(((ApiException) error).detail, "MFA_REQUIRED")) {
                    // A 401 clears the store and returns to sign-in only when MFA is not already
                    // in progress; during MFA, a 401 just shows the message.
                    if ((error instanceof ApiException) && ((ApiException) error).statusCode == 401 && !activity.mfaRequired) {
                        LearnerStore learnerStore = activity.store;
                        if (learnerStore == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            throw null;
                        }
                        learnerStore.clear();
                        activity.showSignIn();
                    }
                    // Host-lookup and connection errors get the offline text, and timeouts get the
                    // slow-connection text. Any other error shows its own message cut to 240
                    // characters, so a 300-character message shows its first 240. An error with no
                    // message gets the generic text.
                    activity.showFeedback((error instanceof UnknownHostException) || (error instanceof ConnectException) ? "Check your internet connection. Your request stays on this phone." : error instanceof SocketTimeoutException ? "The connection is taking too long. Please try again." : error.getMessage() != null ? StringsKt.take(error.getMessage(), 240) : "Unable to connect. Please try again.");
                    return;
                }
                // Setting this flag makes later 401 errors show a message instead of clearing the
                // store.
                activity.mfaRequired = true;
                View mfaLayout = activity.mfaLayout;
                if (mfaLayout != null) {
                    // Both views are optional here and are skipped when null.
                    mfaLayout.setVisibility(View.VISIBLE);
                }
                View authCodeInput = activity.authCodeInput;
                if (authCodeInput != null) {
                    authCodeInput.requestFocus();
                }
                // Uses the same message choice as the non-MFA path.
                activity.showFeedback((error instanceof UnknownHostException) || (error instanceof ConnectException) ? "Check your internet connection. Your request stays on this phone." : error instanceof SocketTimeoutException ? "The connection is taking too long. Please try again." : error.getMessage() != null ? StringsKt.take(error.getMessage(), 240) : "Unable to connect. Please try again.");
                return;
            case 1:
                ApiClient client = (ApiClient) this.target;
                String registration = (String) this.argument;
                try {
                    // Sends the token with platform "android".
                    JSONObject body = new JSONObject().put("token", registration).put("platform", "android");
                    client.executeRequest("/live/devices", "POST", body);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 2:
                OptionalProvider optionalProvider = (OptionalProvider) this.target;
                Provider provider = (Provider) this.argument;
                // A second call throws, because delegate no longer equals EMPTY_PROVIDER once the
                // first call has stored its provider.
                if (optionalProvider.delegate != OptionalProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Deferred.DeferredHandler handler;
                // handler is read and replaced, and delegate is set, under one lock so no other
                // holder of this lock sees one changed without the other.
                synchronized (optionalProvider) {
                    handler = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = provider;
                }
                // Calling getClass on the handler throws NullPointerException when it was null.
                handler.getClass();
                return;
            case 3:
                LazySet lazySet = (LazySet) this.target;
                Provider setProvider = (Provider) this.argument;
                // While actualSet is null, the provider is queued in providers. Once actualSet
                // exists, the provider is resolved at once with get() and its value added.
                synchronized (lazySet) {
                    if (lazySet.actualSet == null) {
                        lazySet.providers.add(setProvider);
                    } else {
                        // get is called while the lazySet lock is held.
                        lazySet.actualSet.add(setProvider.get());
                    }
                }
                return;
            case 4:
                CustomThreadFactory threadFactory = (CustomThreadFactory) this.target;
                Runnable command = (Runnable) this.argument;
                // The priority and policy are applied to the running thread before the command, so
                // the command runs under them.
                android.os.Process.setThreadPriority(threadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                command.run();
                return;
            case 5:
                Callable<Object> callable = (Callable) this.target;
                Completer completer = (Completer) this.argument;
                try {
                    Object result = callable.call();
                    FirebaseFuture future = completer.future;
                    // A null result is replaced by SettableResult.NULL before completion.
                    if (result == null) {
                        result = SettableResult.NULL;
                    }
                    // SettableResult.complete runs only when ATOMIC_HELPER.updateValue returns
                    // true; otherwise the result is dropped.
                    if (SettableResult.ATOMIC_HELPER.updateValue(future, null, result)) {
                        SettableResult.complete(future);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // Exceptions from call fail the future through the completer; Errors are not
                    // caught.
                    completer.setException(e);
                    return;
                }
            case 6:
                Callable source = (Callable) this.target;
                TaskCompletionSource completion = (TaskCompletionSource) this.argument;
                try {
                    // The callable's result, including null, completes the task directly;
                    // exceptions fail it.
                    completion.setResult(source.call());
                    return;
                } catch (Exception e) {
                    completion.setException(e);
                    return;
                }
            default:
                JobService service = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;
                // Passing false for wantsReschedule tells the system not to reschedule this job.
                service.jobFinished(jobParameters, false);
                return;
        }
    }
}
