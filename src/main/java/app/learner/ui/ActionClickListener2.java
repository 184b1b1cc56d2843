package app.learner.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import org.weldevo.schoolos.learner.MainActivity;

/**
 * Click listener that runs a stored action: modes 0 to 2 invoke a function,
 * any other mode calls back into {@link MainActivity}.
 */
public final class ActionClickListener2 implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public ActionClickListener2(int mode, Object target) { this.mode = mode; this.target = target; }

    @Override public final void onClick(View view) {
        switch (mode) {
            // Modes 0 to 2 require a Function0 target; the cast happens on click, so a wrong
            // target type fails only then.
            case 0, 1, 2 -> ((Function0) target).invoke();
            // Every other mode, negatives included, requires a MainActivity target.
            default -> ((MainActivity) target).onActionClick();
        }
    }
}
