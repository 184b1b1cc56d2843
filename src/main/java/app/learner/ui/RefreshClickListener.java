/*
 * Click handler that does nothing while the activity reports progress; otherwise it sets the
 * activity's unread-only chat filter to the flag fixed at construction and redraws the chat list.
 */
package app.learner.ui;

import android.view.View;

import org.weldevo.schoolos.learner.MainActivity;

public final class RefreshClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;

    public RefreshClickListener(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.hasProgress()) {
            return;
        }
        mainActivity.unreadOnly = this.enabled;
        mainActivity.showChats();
    }
}
