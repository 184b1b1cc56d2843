package data;

import org.weldevo.schoolos.learner.LearnerAccessActivity;

/**
 * The approval screen's poll. Posted while the screen is resumed; each run checks a pending
 * request (unless an authenticator code is awaited) and posts itself again after five seconds.
 */
public final class ProfileRequest implements Runnable {
    public final int kind;
    public final LearnerAccessActivity activity;

    public ProfileRequest(int kind, LearnerAccessActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.resumed) return;
        // submitWithCode skips the call while another is in flight or no request is pending.
        if (!activity.mfaRequired) activity.submitWithCode(null);
        activity.mainHandler.postDelayed(this, 5000);
    }
}
