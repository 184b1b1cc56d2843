package app.learner.ui;

import android.view.View;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;

/**
 * Failure counterpart of TaskRunner kind 0, with the same generation check.
 */
public final class LoadErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final Exception error;

    public LoadErrorRunnable(MainActivity mainActivity, int i, Exception exc) {
        this.activity = mainActivity;
        this.requestId = i;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i = this.requestId;
        Throwable th = this.error;
        // The count drops even when the activity is finishing, which keeps it matched with
        // successful completions.
        mainActivity.loadingCount--;
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            View view = mainActivity.loadingView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("loading");
                throw null;
            }
            view.setVisibility(mainActivity.hasProgress() ? 0 : 8);
            // An error from a load belonging to an earlier screen only updates the spinner.
            if (i == mainActivity.screenGeneration) {
                // Both busy flags are cleared, so the chat and submit actions are usable again
                // after a failure.
                mainActivity.chatLoading = false;
                mainActivity.submitting = false;
                if (th instanceof ApiException) {
                    ApiException apiException = (ApiException) th;
                    // A 401 with an active session clears stored credentials and returns to login.
                    // A 401 without a session falls through to the generic message.
                    if (apiException.statusCode == 401) {
                        ApiClient apiClient = mainActivity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        if (apiClient.session != null) {
                            ApiClient apiClient2 = mainActivity.api;
                            if (apiClient2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            apiClient2.storage.clear();
                            apiClient2.session = null;
                            mainActivity.stopLiveUpdates();
                            mainActivity.showLogin();
                            mainActivity.showStatus("Your session ended. Sign in again.");
                            return;
                        }
                    }
                }
                // A 403 with one of these detail codes sends the user to the session screen. When
                // already on that screen it shows the message instead, so the same failing load is
                // not reopened.
                if ((th instanceof ApiException) && ((ApiException) th).statusCode == 403 && CollectionsKt.listOf(new String[]{"SUBSCRIPTION_REQUIRED", "PORTAL_NOT_INCLUDED", "FEATURE_NOT_INCLUDED", "SCHOOL_FEATURE_DISABLED"}).contains(((ApiException) th).detail)) {
                    ApiClient apiClient3 = mainActivity.api;
                    if (apiClient3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    if (apiClient3.session != null && !Intrinsics.areEqual(mainActivity.screen, "session")) {
                        mainActivity.stopLiveUpdates();
                        mainActivity.showSession();
                        return;
                    }
                }
                String str;
                // Unreachable host and refused connection are both reported as offline. A timeout
                // gets its own message.
                if ((th instanceof UnknownHostException) || (th instanceof ConnectException)) {
                    str = "You're offline. Check your connection and try again. Your saved work stays on this phone.";
                } else if (th instanceof SocketTimeoutException) {
                    str = "The connection is taking too long. Please try again.";
                } else {
                    String message = th.getMessage();
                    // Other errors show their own message passed through StringsKt.take with 240. A null
                    // message gets a fixed fallback text.
                    str = message != null ? StringsKt.take(message, 240) : "Connection unavailable. Please try again.";
                }
                mainActivity.showStatus(str);
                String str2 = mainActivity.screen;
                MainActions mainActions = null;
                // Each known screen gets its own retry action. An unmatched screen gets none, and
                // the retry button is then hidden.
                switch (str2) {
                    case "chat":
                        mainActions = new MainActions(mainActivity, 14);
                        break;
                    case "home":
                        mainActions = new MainActions(mainActivity, 11);
                        break;
                    case "tests":
                        mainActions = new MainActions(mainActivity, 12);
                        break;
                    case "chat-list":
                        mainActions = new MainActions(mainActivity, 19);
                        break;
                    case "session":
                        mainActions = new MainActions(mainActivity, 10);
                        break;
                    default:
                        if (StringsKt.startsWith(mainActivity.screen, "parent-", false)) {
                            mainActions = new MainActions(mainActivity, 16);
                            break;
                        }
                        break;
                }
                mainActivity.retryAction = mainActions;
                View view2 = mainActivity.retryButton;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("retryButton");
                    throw null;
                }
                view2.setVisibility(mainActions != null ? 0 : 8);
            }
        }
    }
}
