/*
 * Dialog confirm handler for the open quiz attempt. It cancels any pending auto-save, then runs
 * ApiCallTask type 2 in the background. That task PATCHes /quizzes/{id}/session with the learner
 * id and a copy of the answers, and its result goes to ApiResponseHandler kind 2 together with the
 * given callback.
 */
package app.learner.ui;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubmitAnswersClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Function0 callback;

    public SubmitAnswersClickListener(MainActivity activity, Function0 callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            MainActivity activity = this.activity;
            Function0 callback = this.callback;
            if (activity.autoSaveRunnable != null) {
                // The scheduled auto-save is removed first so that a delayed save is not sent
                // after this request.
                activity.mainHandler.removeCallbacks(activity.autoSaveRunnable);
            }
            JSONObject attempt = activity.quizAttempt;
            // With no open attempt, the click only cancels the auto-save and sends nothing, and
            // the callback is never passed on.
            if (attempt != null) {
                // The answers are copied by reparsing their text, so edits to activity.answers
                // after this point do not change the body being sent.
                activity.runAsync(new ApiCallTask(activity, attempt, new JSONObject().put("studentId", activity.learnerId).put("answers", new JSONObject(activity.answers.toString())), 2), new ApiResponseHandler(2, activity, callback));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
