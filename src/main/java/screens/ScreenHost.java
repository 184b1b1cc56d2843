package screens;

import android.widget.LinearLayout;

/** Opens a parent-portal screen and hands back the layout its content goes into. */
public interface ScreenHost {
    LinearLayout showScreen(String key, String title, String tab);
}
