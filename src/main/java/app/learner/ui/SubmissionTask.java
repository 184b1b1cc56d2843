package app.learner.ui;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 saves and submits a record over the API; kind 1 opens an assignment.
 */
public final class SubmissionTask implements Function0 {
    public final int kind;
    public final ActivityCallbacks api;
    public final JSONObject data;
    public final JSONObject existing;

    @Override
    public final Object invoke() {
        try {
            int i = this.kind;
            Unit unit = Unit.INSTANCE;
            JSONObject jSONObject = this.data;
            ActivityCallbacks parentPortalScreens = this.api;
            JSONObject obj = this.existing;
            switch (i) {
                case 0:
                    // Without an existing record, a single POST creates the submission.
                    if (obj == null) {
                        return parentPortalScreens.api.request("/operations/submissions", "POST", jSONObject);
                    }
                    // This mutates the caller's data object by adding the existing record's
                    // version to it.
                    jSONObject.put("version", obj.getInt("version"));
                    JSONObject request = parentPortalScreens.api.request("/operations/records/" + obj.getString("id"), "PUT", jSONObject);
                    // The SUBMITTED action uses the id and version returned by the PUT, not those
                    // of the older record.
                    return parentPortalScreens.api.request("/operations/records/" + request.getString("id") + "/actions", "POST", new JSONObject().put("action", "SUBMITTED").put("version", request.getInt("version")));
                default:
                    // data must contain "id"; otherwise getString throws and the JSONException is
                    // rethrown.
                    String string = jSONObject.getString("id");
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    parentPortalScreens.showSubmission(obj, string);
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
     * Argument order tells the constructors apart: this one takes the existing record first, the
     * other takes the screens object first.
     */
    public SubmissionTask(JSONObject jSONObject, ActivityCallbacks parentPortalScreens, JSONObject jSONObject2) {
        this.kind = 0;
        this.existing = jSONObject;
        this.api = parentPortalScreens;
        this.data = jSONObject2;
    }

    public SubmissionTask(ActivityCallbacks parentPortalScreens, JSONObject jSONObject, JSONObject jSONObject2) {
        this.kind = 1;
        this.api = parentPortalScreens;
        this.existing = jSONObject;
        this.data = jSONObject2;
    }
}
