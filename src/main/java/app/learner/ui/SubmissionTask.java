/*
 * Two deferred actions for homework submissions. Kind 0 sends a submission: a new one is posted,
 * while an existing record is first updated with its version and then moved to SUBMITTED. Kind 1
 * opens the submission screen for the assignment id read from data. Checked exceptions from JSON
 * or network calls leave invoke unchanged through sneakyThrow.
 */
package app.learner.ui;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SubmissionTask implements Function0 {
    public final int kind;
    public final ActivityCallbacks screens;
    public final JSONObject data;
    public final JSONObject existing;

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            Unit unit = Unit.INSTANCE;
            JSONObject data = this.data;
            ActivityCallbacks screens = this.screens;
            JSONObject existing = this.existing;
            switch (kind) {
                case 0:
                    if (existing == null) {
                        return screens.api.request("/operations/submissions", "POST", data);
                    }
                    // The stored version goes with the update, and the SUBMITTED action then uses
                    // the version from the PUT response rather than the one just sent.
                    data.put("version", existing.getInt("version"));
                    JSONObject updated = screens.api.request("/operations/records/" + existing.getString("id"), "PUT", data);
                    return screens.api.request("/operations/records/" + updated.getString("id") + "/actions", "POST", new JSONObject().put("action", "SUBMITTED").put("version", updated.getInt("version")));
                default:
                    String assignmentId = data.getString("id");
                    Intrinsics.checkNotNullExpressionValue(assignmentId, "getString(...)");
                    screens.showSubmission(existing, assignmentId);
                    return unit;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * The two constructors take the same types in a different order: existing first gives kind 0,
     * which sends the submission.
     */
    public SubmissionTask(JSONObject existing, ActivityCallbacks screens, JSONObject data) {
        this.kind = 0;
        this.existing = existing;
        this.screens = screens;
        this.data = data;
    }

    /**
     * screens first gives kind 1, which opens the submission screen.
     */
    public SubmissionTask(ActivityCallbacks screens, JSONObject existing, JSONObject data) {
        this.kind = 1;
        this.screens = screens;
        this.existing = existing;
        this.data = data;
    }
}
