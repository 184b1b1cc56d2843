/*
 * Deferred call to one of three learner-access endpoints, chosen by mode, each sent as a POST of
 * the stored payload through the activity's pushRegistrar. Mode 0 polls, 1 requests and any other
 * value cancels. invoke returns whatever request returns, so the object can be run as a background
 * task.
 */
package app.learner.ui;

import kotlin.jvm.functions.Function0;
import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.json.JSONObject;

public final class LearnerAccessRequestAction implements Function0 {

    public final int mode; // 0: poll, 1: request, otherwise: cancel
    public final LearnerAccessActivity activity; public final JSONObject payload;

    public LearnerAccessRequestAction(LearnerAccessActivity activity, JSONObject payload, int mode) {
        this.activity = activity; this.payload = payload; this.mode = mode;
    }

    @Override
    public final Object invoke() {
        return switch (mode) {
            case    0 -> activity.pushRegistrar.request("/auth/learner-access/poll", "POST", payload);
            case    1 -> activity.pushRegistrar.request("/auth/learner-access/request", "POST", payload);
            default -> activity.pushRegistrar.request("/auth/learner-access/cancel", "POST", payload);
        };
    }
}
