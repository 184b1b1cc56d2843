/*
 * Leaves the welcome screen for the next one and closes it, choosing by kind: 0 opens
 * LearnerAccessActivity, and any other kind opens MainActivity with emailLogin and parentLogin
 * both set true.
 */
package app.learner.ui;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.WelcomeActivity;

public final class WelcomeNavigator implements Function0<Object> {
    public final WelcomeActivity activity;
    public final int kind;

    public WelcomeNavigator(WelcomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        WelcomeActivity welcomeActivity = this.activity;
        switch (kind) {
            case 0:
                welcomeActivity.startActivity(new Intent(welcomeActivity, LearnerAccessActivity.class));
                // finish() after startActivity takes the welcome screen off the back stack, so
                // pressing back does not return to it.
                welcomeActivity.finish();
                return Unit.INSTANCE;
            default:
                welcomeActivity.startActivity(new Intent(welcomeActivity, MainActivity.class).putExtra("emailLogin", true).putExtra("parentLogin", true));
                welcomeActivity.finish();
                return Unit.INSTANCE;
        }
    }
}
