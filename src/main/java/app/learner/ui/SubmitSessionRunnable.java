/*
 * Two-stage runnable that saves quiz answers to the session endpoint. Type 0 only hands a type 1
 * copy of itself to the activity's background executor. Type 1 performs the PATCH there and posts
 * a StatusTextUpdater to the UI thread: kind 0 on success, kind 1 on any exception. generation is
 * passed through unchanged so the updater can ignore results from superseded saves.
 */
package app.learner.ui;

import android.widget.TextView;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

public final class SubmitSessionRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject body;
    public final int generation;
    public final JSONObject params;
    public final int type;
    public final TextView statusView;

    public SubmitSessionRunnable(MainActivity activity, JSONObject body, JSONObject params, int generation, TextView statusView, int type) {
        this.type = type;
        this.activity = activity;
        this.body = body;
        this.params = params;
        this.generation = generation;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Moving to backgroundExecutor keeps the network request off whichever thread ran
                // type 0.
                mainActivity.backgroundExecutor.execute(new SubmitSessionRunnable(mainActivity, this.body, this.params, this.generation, this.statusView, 1));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                JSONObject body = this.body;
                JSONObject params = this.params;
                int generation = this.generation;
                TextView statusView = this.statusView;
                try {
                    // For id "12", this PATCHes /quizzes/12/session with params. A missing id
                    // throws JSONException, which is reported as a failed save below.
                    activity.api.executeRequest("/quizzes/" + body.getString("id") + "/session", "PATCH", params);
                    activity.runOnUiThread(new StatusTextUpdater(generation, activity, body, statusView, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new StatusTextUpdater(generation, activity, body, statusView, 1));
                }
                return;
            }
        }
    }
}
