package app.learner.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets a view's width to {@code fraction} of its parent's width whenever a layout
 * change gives it a width. Backs {@link AccessViewBuilder#addProgressBar}.
 */
public final class WidthFractionListener implements View.OnLayoutChangeListener {

    public final View target;
    public final double fraction;

    public WidthFractionListener(View target, double fraction) {
        this.target = target; this.fraction = fraction;
    }

    @Override public final void onLayoutChange(View view, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params.width == (int) ((right - left) * Math.min(1d, Math.max(0d, fraction)))) return;
        // The fraction is clamped to 0..1 and the result truncated, e.g. a 401 px wide view with
        // 0.25 gives 100, and 1.5 gives 401.
        params.width = (int) ((right - left) * Math.min(1d, Math.max(0d, fraction)));
        target.setLayoutParams(params);
    }
}
