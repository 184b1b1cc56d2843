/*
 * Forwards each system back-invoked event to MainActivity.handleBack, holding only the activity it
 * was built with.
 */
package app.learner.ui;

import android.window.OnBackInvokedCallback;

import org.weldevo.schoolos.learner.MainActivity;

public final class BackInvokeHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokeHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity mainActivity = this.activity;
        mainActivity.handleBack();
    }
}
