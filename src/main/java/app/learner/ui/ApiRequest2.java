/*
 * Holds one deferred action for MainActivity over a single JSONObject, picked by kind at
 * construction. Some kinds open a quiz, chat, message or compose screen from the object. Others
 * send the object, or a path built from it, through the activity's ApiClient and return the
 * server's response. Kind 3 wraps kind 5 in confirmLeave, so opening the new chat is left to
 * whatever confirmLeave does with the wrapped action. The notices list in ActivityCallback builds
 * kind 2 for its message buttons.
 */
package app.learner.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

public final class ApiRequest2 implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject data;

    public ApiRequest2(MainActivity activity, JSONObject data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            Unit unit = Unit.INSTANCE;
            JSONObject data = this.data;
            MainActivity activity = this.activity;
            switch (kind) {
                case 0: {
                    // getString throws a JSONException when the object has no id, unlike
                    // optString, and that exception leaves invoke through sneakyThrow.
                    String quizId = data.getString("id");
                    Intrinsics.checkNotNullExpressionValue(quizId, "getString(...)");
                    activity.openQuiz(quizId);
                    return unit;
                }
                case 1:
                    MainActivity.openNewChat(activity, data, 2);
                    return unit;
                case 2: {
                    // Kind 2 requires non-null data, because checkNotNull throws otherwise.
                    Intrinsics.checkNotNull(data);
                    activity.openMessage(data);
                    return unit;
                }
                case 3: {
                    activity.confirmLeave(new ApiRequest2(activity, data, 5));
                    return unit;
                }
                case 4: {
                    ApiClient apiClient = activity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // This kind returns the server response instead of Unit, so its result can be
                    // handed to a callback.
                    return apiClient.executeRequest("/inbox", "POST", data);
                }
                case 5:
                    MainActivity.openNewChat(activity, data, 2);
                    return unit;
                case 6: {
                    String quizId = data.getString("id");
                    Intrinsics.checkNotNullExpressionValue(quizId, "getString(...)");
                    activity.openQuiz(quizId);
                    return unit;
                }
                case 7: {
                    ApiClient apiClient = activity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // For an id of 42 the path is /inbox/42/read, and the PATCH body is an empty
                    // JSON object.
                    return apiClient.executeRequest(
                            "/inbox/" + data.getString("id") + "/read",
                            "PATCH", new JSONObject());
                }
                case 8: {
                    activity.openCompose(data);
                    return unit;
                }
                default: {
                    ApiClient apiClient = activity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // Any kind not listed above posts data to /auth/login, through request rather
                    // than executeRequest.
                    return apiClient.request("/auth/login", "POST", data);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The erased cast lets any Throwable, including checked ones, be rethrown as it is from
     * invoke.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
