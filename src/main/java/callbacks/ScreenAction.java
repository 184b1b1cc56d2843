package callbacks;

import android.widget.LinearLayout;

import org.weldevo.schoolos.learner.MainActivity;

import screens.ScreenHost;

/**
 * Opens a parent screen on MainActivity: records its key and tab, starts it under the title and
 * returns its content layout. The tabs' first screens have no back button.
 */
public final class ScreenAction implements ScreenHost {
    public final int kind;
    public final MainActivity activity;

    public ScreenAction(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public LinearLayout showScreen(String key, String title, String tab) {
        activity.screen = key;
        activity.selectedTab = tab;
        boolean tabRoot = key.equals("parent-home") || key.equals("parent-children") || key.equals("parent-fees") || key.equals("parent-updates");
        activity.startScreen(title, !tabRoot);
        return activity.content;
    }
}
