/*
 * Runs one of two navigation steps chosen by mode. target is typed as KeyEvent.Callback so it can
 * hold either an Activity or a view. Mode 0 casts target to an Activity, opens WelcomeActivity and
 * finishes the current activity. Any other mode casts target to a LinearLayout and toggles its
 * visibility.
 */
package app.learner.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.weldevo.schoolos.learner.WelcomeActivity;

public final class NavigationAction implements Function0 {

    public final int mode; // 0: open the welcome screen, otherwise: toggle the menu
    public final KeyEvent.Callback target;

    public NavigationAction(KeyEvent.Callback target, int mode) {
        this.mode = mode; this.target = target;
    }

    @Override
    public final Object invoke() {
        return switch (mode) {
            case 0 -> {
                Activity activity = (Activity) target;
                activity.startActivity(new Intent(activity, WelcomeActivity.class));
                activity.finish();
                yield Unit.INSTANCE;
            }
            default -> {
                View menu = (LinearLayout) target;
                // Only GONE becomes VISIBLE, and both VISIBLE and INVISIBLE become GONE.
                menu.setVisibility(menu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                yield Unit.INSTANCE;
            }
        };
    }
}
