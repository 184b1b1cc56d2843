/*
 * UI-thread step that reports the outcome of a background auto-save in a status view. Type 0 shows
 * the saved text, and any other type shows the save-failed text. The text is written only if no
 * newer save has started, meaning generation still equals saveCounter. The saved attempt must also
 * still be the open one, so a late result from an older save or another quiz is dropped.
 */
package app.learner.ui;

import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONObject;

public final class StatusTextUpdater implements Runnable {
    public final JSONObject body;
    public final int generation;
    public final TextView statusView;
    public final MainActivity activity;
    public final int type;

    public StatusTextUpdater(int generation, MainActivity activity, JSONObject body, TextView statusView, int type) {
        this.type = type;
        this.generation = generation;
        this.activity = activity;
        this.body = body;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                if (this.generation == this.activity.saveCounter) {
                    JSONObject attempt = this.activity.quizAttempt;
                    // With no open attempt, the left side is null and never equals optString's
                    // string, so nothing changes. For ids "7" and "7", the text updates.
                    if (Intrinsics.areEqual(attempt != null ? attempt.optString("id") : null, this.body.optString("id"))) {
                        this.statusView.setText(R.string.status_saved);
                    }
                }
                return;
            }
            default: {
                if (this.generation == this.activity.saveCounter) {
                    JSONObject attempt = this.activity.quizAttempt;
                    if (Intrinsics.areEqual(attempt != null ? attempt.optString("id") : null, this.body.optString("id"))) {
                        this.statusView.setText(R.string.status_save_failed);
                    }
                }
                return;
            }
        }
    }
}
