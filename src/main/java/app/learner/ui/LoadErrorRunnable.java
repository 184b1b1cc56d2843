/*
 * Handles a failed background load on the UI thread. It lowers the activity's loading count and
 * updates the spinner, and only if the failure belongs to the current screen generation does it
 * turn the error into an outcome for the user. An unauthorized response with a live session signs
 * the user out. A 403 carrying one of four plan or feature codes moves a signed-in user to the
 * session screen. Any other error becomes a status message, with a retry action chosen by the
 * current screen name.
 */
package app.learner.ui;

import android.view.View;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;

public final class LoadErrorRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Screen generation captured when the load started; it is compared with screenGeneration to
     * discard stale failures.
     */
    public final int generation;
    public final Exception error;

    public LoadErrorRunnable(MainActivity activity, int generation, Exception error) {
        this.activity = activity;
        this.generation = generation;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        int generation = this.generation;
        Throwable error = this.error;
        // Decremented before the lifecycle check, so the count stays balanced even while the
        // activity is closing.
        mainActivity.loadingCount--;
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            View loadingView = mainActivity.loadingView;
            if (loadingView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("loading");
                throw null;
            }
            // The spinner stays visible whenever hasProgress still reports work in progress.
            loadingView.setVisibility(mainActivity.hasProgress() ? View.VISIBLE : View.GONE);
            // A mismatch means the load belongs to an earlier screen, so only the counter and the
            // spinner are updated.
            if (generation == mainActivity.screenGeneration) {
                mainActivity.chatLoading = false;
                mainActivity.submitting = false;
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    // A 401 signs out only when a session exists; with no session it falls through
                    // to the plain status message below.
                    if (apiException.statusCode == 401) {
                        ApiClient apiClient = mainActivity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        if (apiClient.session != null) {
                            ApiClient api = mainActivity.api;
                            if (api == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            // Clears the client's storage and in-memory session, stops live
                            // updates, and then shows the login screen with an explanation.
                            api.storage.clear();
                            api.session = null;
                            mainActivity.stopLiveUpdates();
                            mainActivity.showLogin();
                            mainActivity.showStatus("Your session ended. Sign in again.");
                            return;
                        }
                    }
                }
                // Only these four detail codes redirect; any other 403 is shown as an ordinary
                // status message.
                if ((error instanceof ApiException) && ((ApiException) error).statusCode == 403 && CollectionsKt.listOf(new String[]{"SUBSCRIPTION_REQUIRED", "PORTAL_NOT_INCLUDED", "FEATURE_NOT_INCLUDED", "SCHOOL_FEATURE_DISABLED"}).contains(((ApiException) error).detail)) {
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // The screen check keeps an error raised on the session screen from reopening
                    // that same screen; in that case the message path runs instead.
                    if (apiClient.session != null && !Intrinsics.areEqual(mainActivity.screen, "session")) {
                        mainActivity.stopLiveUpdates();
                        mainActivity.showSession();
                        return;
                    }
                }
                String statusText;
                // Unreachable hosts and refused connections are reported as offline, and timeouts
                // get their own text.
                if ((error instanceof UnknownHostException) || (error instanceof ConnectException)) {
                    statusText = "You're offline. Check your connection and try again. Your saved work stays on this phone.";
                } else if (error instanceof SocketTimeoutException) {
                    statusText = "The connection is taking too long. Please try again.";
                } else {
                    String message = error.getMessage();
                    // Other errors show their own message passed through StringsKt.take with 240. A null
                    // message gets a fixed fallback text.
                    statusText = message != null ? StringsKt.take(message, 240) : "Connection unavailable. Please try again.";
                }
                mainActivity.showStatus(statusText);
                String screen = mainActivity.screen;
                MainActions retry = null;
                // Picks the reload action for the current screen; a screen not listed here and not
                // starting with parent- gets none, which hides the retry button.
                switch (screen) {
                    case "chat":
                        retry = new MainActions(mainActivity, 14);
                        break;
                    case "home":
                        retry = new MainActions(mainActivity, 11);
                        break;
                    case "tests":
                        retry = new MainActions(mainActivity, 12);
                        break;
                    case "chat-list":
                        retry = new MainActions(mainActivity, 19);
                        break;
                    case "session":
                        retry = new MainActions(mainActivity, 10);
                        break;
                    default:
                        if (StringsKt.startsWith(mainActivity.screen, "parent-", false)) {
                            retry = new MainActions(mainActivity, 16);
                            break;
                        }
                        break;
                }
                mainActivity.retryAction = retry;
                View retryButton = mainActivity.retryButton;
                if (retryButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("retryButton");
                    throw null;
                }
                retryButton.setVisibility(retry != null ? View.VISIBLE : View.GONE);
            }
        }
    }
}
