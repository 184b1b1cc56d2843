package app.learner.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import async.Task;
import callbacks.ScreenAction;
import callbacks.ScreenListener;
import kotlin.Unit;
import registry.AppRegistry;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.WelcomeActivity;
import org.json.JSONArray;

/**
 * Dispatches one UI or API action chosen by type. Cases 4, 8, 13, 16, 24 and the default return a
 * value. The rest act on the activity and return Unit.
 */
public final class MainTaskCallable implements Task {
    public final int type;
    public final MainActivity activity;

    public MainTaskCallable(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object execute() {
        MainActivity activity = this.activity;
        switch (this.type) {
            case 0:
                // Cases 0 to 2 do nothing while the activity is locked. Cases 14, 15 and 26 run
                // the same screens without that check.
                if (!activity.isLocked()) {
                    MainActivity.showDashboard(activity, null, 3);
                }
                return Unit.INSTANCE;
            case 1:
                if (!activity.isLocked()) {
                    activity.showInbox();
                }
                return Unit.INSTANCE;
            case 2:
                if (!activity.isLocked()) {
                    activity.showSection("Account");
                }
                return Unit.INSTANCE;
            case 3:
                activity.refresh();
                return Unit.INSTANCE;
            case 4:
                return ApiClient.requestWithDefaults(activity.api, "/dashboard/overview", 6);
            case 5:
                activity.refresh();
                return Unit.INSTANCE;
            case 6:
                activity.runAsync(new ActivityTask(activity, 6), new ActivityCallback(activity, 0));
                return Unit.INSTANCE;
            case 7: {
                ApiClient api = activity.api;
                // Session and token are cleared before resetState and render, so the redraw sees a
                // signed-out state.
                api.session.clear();
                api.token = null;
                activity.resetState();
                activity.render();
                return Unit.INSTANCE;
            }
            case 8:
                return ApiClient.requestWithDefaults(activity.api, "/auth/me", 6);
            case 9:
                activity.openWebPage("/forgot-password");
                return Unit.INSTANCE;
            case 10:
                activity.loginPending = false;
                activity.render();
                return Unit.INSTANCE;
            case 11:
                activity.startActivity(new Intent(activity, WelcomeActivity.class));
                activity.finish();
                return Unit.INSTANCE;
            case 12:
                activity.openWebPage("/privacy");
                return Unit.INSTANCE;
            case 13:
                // The cast throws if /quizzes answers with anything other than a JSON array.
                return (JSONArray) activity.api.executeRequest("/quizzes", "GET", null);
            case 14:
                MainActivity.showDashboard(activity, null, 3);
                return Unit.INSTANCE;
            case 15:
                activity.showInbox();
                return Unit.INSTANCE;
            case 16:
                return ApiClient.requestWithDefaults(activity.api, "/inbox/conversations?unread=" + activity.unreadOnly, 6);
            case 17:
                // The password screen is built only when unlocked. currentScreen is set first so
                // the screen is tagged before its controls are added.
                if (!activity.isLocked()) {
                    activity.currentScreen = "password";
                    activity.startScreen("Change password", false);
                    LinearLayout layout = activity.addCard(activity.content, true);
                    layout.addView(MainActivity.makeLabel(activity,
                            "Use at least 12 characters. Changing your password signs out every device.", 0.0F, 6));
                    EditText currentPassword = MainActivity.addInput(activity, layout, "Current password", 8);
                    EditText newPassword = MainActivity.addInput(activity, layout, "New password", 8);
                    EditText confirmPassword = MainActivity.addInput(activity, layout, "Confirm new password", 8);
                    activity.addButton(layout, "Save password", true, new FormSubmitAction(newPassword, confirmPassword, activity, currentPassword, 3));
                    activity.addButton(activity.content, "Back", false, new ActivityAction(activity, 0));
                }
                return Unit.INSTANCE;
            case 18:
                activity.openWebPage("/security");
                return Unit.INSTANCE;
            case 19:
                activity.showSection("Tests");
                return Unit.INSTANCE;
            case 20:
                activity.loadData(true);
                return Unit.INSTANCE;
            case 21:
                // The push preference is turned off even when token deletion is skipped or fails.
                activity.getSharedPreferences("preferences", 0).edit().putBoolean("push", false).apply();
                // deleteToken needs an initialised app. With none registered only a toast is
                // shown.
                if (!AppRegistry.getApps().isEmpty()) {
                    com.google.android.gms.tasks.Task<Void> deletion = FirebaseMessaging.getInstance().deleteToken();
                    ActivityCallback callback = new ActivityCallback(activity, 11);
                    CallbackAdapter listener = new CallbackAdapter(1, callback);
                    // The completion listener runs on the main thread, so the callback may touch
                    // views.
                    deletion.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
                } else {
                    activity.showToast("Notifications are not enabled.");
                }
                return Unit.INSTANCE;
            case 22:
                activity.openWebPage("/privacy");
                return Unit.INSTANCE;
            case 23:
                activity.runAsync(new ActivityTask(activity, 6), new ActivityCallback(activity, 0));
                return Unit.INSTANCE;
            case 24:
                // A new UiHelper is made on every call. Nothing here caches it.
                return new UiHelper(activity);
            case 25:
                activity.openWebPage("/dashboard/messages");
                return Unit.INSTANCE;
            case 26:
                activity.showInbox();
                return Unit.INSTANCE;
            case 27:
                activity.showMenu();
                return Unit.INSTANCE;
            case 28:
                activity.showMenu();
                return Unit.INSTANCE;
            default: {
                // Builds a ScreenCoordinator wired to the current UiHelper, the api client and
                // three ActivityCallbacks (types 8, 9 and 10).
                UiHelper uiHelper = activity.getUiHelper();
                ApiClient api = activity.api;
                ScreenAction screenAction = new ScreenAction(3, activity);
                ScreenListener screenListener = new ScreenListener(2, activity);
                ActivityCallback firstCallback = new ActivityCallback(activity, 8);
                ActivityCallback secondCallback = new ActivityCallback(activity, 9);
                ActivityCallback thirdCallback = new ActivityCallback(activity, 10);
                return new ScreenCoordinator(activity, uiHelper, api, screenAction, screenListener, firstCallback, secondCallback, thirdCallback);
            }
        }
    }
}
