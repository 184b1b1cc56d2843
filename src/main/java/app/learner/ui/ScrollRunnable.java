/*
 * Adjusts a ScrollView after its content has been rebuilt. It reads the content's current height
 * when it runs, so it gives the intended result only once layout has given content its new height.
 * With restorePosition it keeps the same items in view when content above them grew or shrank;
 * otherwise it can jump to the bottom.
 */
package app.learner.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
    public final boolean restorePosition;
    public final ScrollView scrollView;
    public final int scrollY;
    public final LinearLayout content;
    public final int previousHeight;
    public final boolean scrollToEnd;

    public ScrollRunnable(boolean restorePosition, ScrollView scrollView, int scrollY, LinearLayout content,
            int previousHeight, boolean scrollToEnd) {
        this.restorePosition = restorePosition;
        this.scrollView = scrollView;
        this.scrollY = scrollY;
        this.content = content;
        this.previousHeight = previousHeight;
        this.scrollToEnd = scrollToEnd;
    }

    @Override
    public final void run() {
        boolean restorePosition = this.restorePosition;
        ScrollView scrollView = this.scrollView;
        if (restorePosition) {
            // Shift the old scroll position by how much the content height changed.
            scrollView.scrollTo(0, content.getHeight() + scrollY - previousHeight);
            return;
        }
        // restorePosition takes precedence, so scrollToEnd is ignored when both are set.
        if (scrollToEnd) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }
}
