/*
 * Runs one API call or navigation step for MainActivity, with kind choosing which one and value
 * supplying the single argument it needs. The branches that make a call read the activity's api
 * client on each call and throw UninitializedPropertyAccessException when it has not been set.
 * Kind 5 makes no call itself; it passes a kind 0 instance to runAsync with an ActivityCallback.
 * The branch for any other kind returns a pair of quiz and attempt, treating a 404 on the attempt
 * as no attempt. All failures leave invoke() unchanged through rethrow.
 */
package app.learner.ui;

import android.net.Uri;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

public final class ApiRequestTask implements Function0<Object> {
    /**
     * Selects the branch in invoke(); the two-argument constructor fixes it at 4, and any value
     * above 5 reaches the quiz-and-attempt branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Read according to kind: a paging cursor, a push token, or a quiz id that is null only where
     * kind 4 expects it.
     */
    public final String value;

    /**
     * Kind 4 task: a non-null value opens that quiz, and null shows the Tests screen.
     */
    public ApiRequestTask(String value, MainActivity activity) {
        this.kind = 4;
        this.value = value;
        this.activity = activity;
    }

    public ApiRequestTask(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject attempt;
            String value = this.value;
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 0:
                    ApiClient inboxClient = mainActivity.api;
                    if (inboxClient != null) {
                        // The cursor is URI-encoded because it goes into the query string, while
                        // unreadOnly is appended as its plain string form.
                        return inboxClient.request("/inbox/conversations?unread=" + mainActivity.unreadOnly + "&before=" + Uri.encode(value));
                    }
                    // The Kotlin helper always throws, so the following throw null only satisfies
                    // the compiler.
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                case 1:
                    ApiClient registerClient = mainActivity.api;
                    if (registerClient != null) {
                        // Registers the device token with platform fixed to android; kind 2 posts
                        // the same body to the removal path.
                        return registerClient.executeRequest("/live/devices", "POST", new JSONObject().put("token", value).put("platform", "android"));
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                case 2:
                    ApiClient removeClient = mainActivity.api;
                    if (removeClient != null) {
                        return removeClient.executeRequest("/live/devices/remove", "POST", new JSONObject().put("token", value).put("platform", "android"));
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                case 3:
                    ApiClient startClient = mainActivity.api;
                    if (startClient != null) {
                        // Starts an attempt by POSTing an empty JSON body to the quiz's start
                        // path.
                        return startClient.request("/quizzes/" + value + "/start", "POST", new JSONObject());
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                case 4:
                    if (value != null) {
                        mainActivity.openQuiz(value);
                    } else {
                        mainActivity.navigate("Tests");
                    }
                    return Unit.INSTANCE;
                case 5:
                    // The value is wrapped in a kind 0 task, so the inbox fetch runs through
                    // runAsync, and ActivityCallback kind 1 receives its result.
                    mainActivity.runAsync(new ApiRequestTask(mainActivity, value, 0), new ActivityCallback(mainActivity, 1));
                    return Unit.INSTANCE;
                default:
                    ApiClient quizClient = mainActivity.api;
                    if (quizClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // The quiz is fetched outside the inner try, so any failure here, a 404
                    // included, propagates.
                    JSONObject quiz = quizClient.request("/quizzes/" + value);
                    try {
                        // Lets the catch below accept ApiException even though it is not declared.
                        if (false) {
                            throw (ApiException) null;
                        }
                        ApiClient attemptClient = mainActivity.api;
                        if (attemptClient != null) {
                            attempt = attemptClient.request("/quizzes/" + value + "/attempts/" + mainActivity.learnerId);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                    } catch (ApiException e) {
                        // Only a 404 is read as no attempt yet; any other status is rethrown.
                        if (e.statusCode != 404) {
                            throw e;
                        }
                        attempt = null;
                    }
                    // The attempt is null exactly when the attempt lookup answered 404.
                    return new Pair<>(quiz, attempt);
            }
        } catch (Throwable error) {
            // Every failure, including the uninitialised-api case, leaves as the same Throwable
            // rather than being wrapped.
            throw rethrow(error);
        }
    }

    // Passes checked exceptions such as JSONException through invoke() undeclared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
