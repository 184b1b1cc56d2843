/*
 * Handles a JSON reply from the learner-access server as the Function1 paired with a request
 * action in the activity's runInBackground. Mode 0 reads the poll status. APPROVED with a STUDENT
 * user saves the session, marked as a device login, and opens MainActivity. PENDING only shows a
 * waiting message. Any other status clears the stored request and returns to sign-in with a
 * reason. Any other mode treats the reply as a completed cancellation.
 */
package app.learner.ui;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class LearnerAccessResultHandler implements Function1 {

    public final int mode; // 0: poll result, otherwise: cancel result
    public final LearnerAccessActivity activity;

    public LearnerAccessResultHandler(LearnerAccessActivity activity, int mode) {
        this.activity = activity; this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        JSONObject result = (JSONObject) value;
        switch (mode) {
            case 0 -> {
                // Signs in once a learner account is approved; otherwise reports the request status.
                String status = result.optString("status");
                if (Intrinsics.areEqual(status, "APPROVED")) {
                    JSONObject user = result.optJSONObject("user");
                    // A missing user object gives null, which fails the comparison, so an approval
                    // without a STUDENT role is treated like a refusal and the stored request is
                    // dropped.
                    if (!Intrinsics.areEqual(user != null ? user.optString("role") : null, "STUDENT")) {
                        activity.store.clear(); activity.showSignIn(); activity.showFeedback("Your school needs to check this learner account.");
                    } else {
                        try {
                            // The login method is added to the reply before it is saved, so the
                            // stored session records it.
                            result.put("loginMethod", "device");
                        } catch (JSONException e) {
                            throw sneakyThrow(e);
                        }
                        try {
                            activity.pushRegistrar.saveSession(result);
                        } catch (Exception e) {
                            throw sneakyThrow(e);
                        }
                        // Finishing after starting MainActivity removes this screen from the back
                        // stack.
                        activity.startActivity(new Intent(activity, MainActivity.class));
                        activity.finish();
                    }
                } else if (Intrinsics.areEqual(status, "PENDING")) {
                    String pendingMessage = "Waiting for your school to approve this phone. This screen checks automatically.";
                    activity.showFeedback(pendingMessage);
                } else {
                    // optString returns an empty string when the key is absent. That case, and any
                    // status other than REJECTED or EXPIRED, gets the revoked message.
                    String outcome = result.optString("status");
                    activity.store.clear();
                    activity.showSignIn();
                    activity.showFeedback(
                            Intrinsics.areEqual(outcome, "REJECTED") ? "Your school rejected this request. Contact your principal or deputy."
                            : Intrinsics.areEqual(outcome, "EXPIRED") ? "Your phone approval or request has expired. Request school approval again."
                            : "This phone’s access was revoked. Request school approval again."
                    );
                }
            }
            default -> {
                activity.store.clear();
                activity.showSignIn();
                activity.showFeedback("Access request cancelled.");
            }
        }
        return Unit.INSTANCE;
    }

    /** Rethrows a checked exception unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates unchanged,
        // while callers write throw sneakyThrow(e) to satisfy flow analysis.
        throw (T) thrown;
    }
}
