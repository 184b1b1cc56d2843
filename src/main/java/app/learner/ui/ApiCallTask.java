/*
 * Deferred action that runs one of three quiz operations chosen by taskId and returns the result
 * to whoever calls invoke. Task 0 opens the teacher picker and returns Unit. Task 1 POSTs params
 * to the quiz's submit endpoint. Any other id PATCHes params to the quiz's session endpoint. For
 * the two request tasks, body must hold an "id" string.
 */
package app.learner.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiCallTask implements Function0 {
    public final MainActivity activity;
    public final JSONObject body;
    public final JSONObject params;
    public final int taskId;

    public ApiCallTask(MainActivity activity, JSONObject body, JSONObject params, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.body = body;
        this.params = params;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.taskId) {
                case 0:
                    this.activity.openTeacherPicker(this.body, this.params);
                    return Unit.INSTANCE;
                case 1:
                    // For a body id of "42", this posts to /quizzes/42/submit and returns the
                    // request's result as is.
                    return this.activity.api.request("/quizzes/" + this.body.getString("id") + "/submit", "POST", this.params);
                default:
                    return this.activity.api.executeRequest("/quizzes/" + this.body.getString("id") + "/session", "PATCH", this.params);
            }
        } catch (JSONException e) {
            // A JSONException from a missing id reaches the caller of invoke as an undeclared
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
