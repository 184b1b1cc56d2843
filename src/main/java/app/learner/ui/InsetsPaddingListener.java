/*
 * Attaches as a window-insets listener and copies the current insets onto the view's padding on
 * every inset dispatch. From API 30 it reads the system-bar and keyboard insets combined; on older
 * releases it reads the system-window insets. The variant value only picks a switch case.
 */
package app.learner.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

/**
 * Turns system-bar and keyboard insets into the view's padding. All variants do the same work and
 * differ only in the number they are built with.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int variant;

    public InsetsPaddingListener(int variant) {
        this.variant = variant;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.variant) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // OR-ing the two types returns one Insets holding, per side, the larger of the
                    // two. While the keyboard is open, its height becomes the bottom padding.
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                    Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                    // The padding is replaced outright, so any padding set in the layout is lost
                    // on the first dispatch.
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                } else {
                    view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                // The insets are returned unconsumed, so child views are still dispatched the same
                // insets.
                return windowInsets;
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                    Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                } else {
                    view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                return windowInsets;
            default:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(windowInsets, "insets");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                    Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                } else {
                    view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                }
                return windowInsets;
        }
    }
}
