/*
 * Registers a back-invocation handler with the given dispatcher at the platform's default
 * priority.
 */
package app.learner.ui;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
