/*
 * Function0 that maps an integer type to one MainActivity action. Types that change the screen or
 * start work return Unit. Types 4, 8, 13 and 16 return the result of an API request, 24 returns a
 * new AccessViewBuilder, and any type above 28 returns a new ActivityCallbacks. Several numbers
 * repeat an action: 3 and 5 reload, 6 and 23 start the same background task, 12 and 22 open
 * /privacy, and 27 and 28 show tests.
 */
package app.learner.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import callbacks.ScreenAction;
import callbacks.ScreenListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.WelcomeActivity;
import org.json.JSONArray;

public final class MainTaskCallable implements Function0 {
    public final int type;
    public final MainActivity activity;

    public MainTaskCallable(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (this.type) {
            case 0:
                // Cases 0 to 2 do nothing while work is in progress. Cases 14, 15 and 26 run
                // the same screens without that check.
                if (!activity.hasProgress()) {
                    // Shows the dashboard only when nothing is in progress. Type 14 shows it
                    // unconditionally.
                    activity.showDashboard();
                }
                return Unit.INSTANCE;
            case 1:
                if (!activity.hasProgress()) {
                    activity.showMessages();
                }
                return Unit.INSTANCE;
            case 2:
                if (!activity.hasProgress()) {
                    // The Account tab is selected by its title string.
                    activity.showTab("Account");
                }
                return Unit.INSTANCE;
            case 3:
                activity.reload();
                return Unit.INSTANCE;
            case 4:
                // The overview response is returned untouched, and the caller of invoke decides
                // what to do with it.
                return activity.api.request("/dashboard/overview");
            case 5:
                activity.reload();
                return Unit.INSTANCE;
            case 6:
                // runAsync gets MainActions kind 6 as the work and ActivityCallback kind 0 for its
                // result, the same pair as type 23.
                activity.runAsync(new MainActions(activity, 6), new ActivityCallback(activity, 0));
                return Unit.INSTANCE;
            case 7: {
                ApiClient api = activity.api;
                // Stored data and session are cleared before showLogin, so the redraw sees a
                // signed-out state.
                api.storage.clear();
                api.session = null;
                activity.showLogin();
                return Unit.INSTANCE;
            }
            case 8:
                // The /auth/me response is only returned here and not applied to the activity.
                return activity.api.request("/auth/me");
            case 9:
                activity.openWebPage("/forgot-password");
                return Unit.INSTANCE;
            case 10:
                activity.showLogin();
                return Unit.INSTANCE;
            case 11:
                // Finishing right after starting WelcomeActivity removes this activity from the
                // back stack, so Back from the welcome screen does not return here.
                activity.startActivity(new Intent(activity, WelcomeActivity.class));
                activity.finish();
                return Unit.INSTANCE;
            case 12:
                activity.openWebPage("/privacy");
                return Unit.INSTANCE;
            case 13:
                // The cast throws ClassCastException if /quizzes returns anything other than a
                // JSON array.
                return (JSONArray) activity.api.executeRequest("/quizzes", "GET", null);
            case 14:
                activity.showDashboard();
                return Unit.INSTANCE;
            case 15:
                activity.showMessages();
                return Unit.INSTANCE;
            case 16:
                // The current unreadOnly value goes into the query in its string form, so the
                // request depends on that field at call time.
                return activity.api.request("/inbox/conversations?unread=" + activity.unreadOnly);
            case 17:
                // The password screen is built only when unlocked. screen is set first so
                // the screen is tagged before its controls are added.
                if (!activity.hasProgress()) {
                    activity.screen = "password";
                    activity.startScreen("Change password", false);
                    LinearLayout layout = activity.addCard(activity.content, true);
                    layout.addView(MainActivity.createBodyText(activity,
                            "Use at least 12 characters. Changing your password signs out every device.", 0.0F, 6));
                    EditText currentPassword = MainActivity.addInputField(activity, layout, "Current password", 8);
                    EditText newPassword = MainActivity.addInputField(activity, layout, "New password", 8);
                    EditText confirmPassword = MainActivity.addInputField(activity, layout, "Confirm new password", 8);
                    // The save action receives all three fields, in the order new, confirm,
                    // current, and reads their text only when the button is pressed.
                    activity.addButton(layout, "Save password", true, new AccessActionRunnable(newPassword, confirmPassword, activity, currentPassword, 3));
                    // Back is added to the activity's content rather than the card, using
                    // MainActivityAction kind 0.
                    activity.addButton(activity.content, "Back", false, new MainActivityAction(activity, 0));
                }
                return Unit.INSTANCE;
            case 18:
                activity.openWebPage("/security");
                return Unit.INSTANCE;
            case 19:
                // Switches to the Tests tab with no progress check, unlike type 2 for Account.
                activity.showTab("Tests");
                return Unit.INSTANCE;
            case 20:
                // Type 20 registers push with true. Type 21 below is the path that turns push off.
                activity.registerPush(true);
                return Unit.INSTANCE;
            case 21:
                // The push preference is turned off even when the token lookup is skipped or fails.
                activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("push", false).apply();
                // getToken needs an initialised app. With none registered only a toast is
                // shown.
                if (!FirebaseApp.getApps(activity).isEmpty()) {
                    // getToken is asynchronous, so this case returns Unit before the token
                    // arrives.
                    com.google.android.gms.tasks.Task<String> token = FirebaseMessaging.getInstance().getToken();
                    ActivityCallback callback = new ActivityCallback(activity, 11);
                    MultiTask listener = new MultiTask(1, callback);
                    // The success listener runs on the main thread and hands the phone's token to
                    // kind 11, which unregisters it and then turns messaging off.
                    token.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
                } else {
                    activity.showToast("Notifications are not enabled.");
                }
                return Unit.INSTANCE;
            case 22:
                activity.openWebPage("/privacy");
                return Unit.INSTANCE;
            case 23:
                activity.runAsync(new MainActions(activity, 6), new ActivityCallback(activity, 0));
                return Unit.INSTANCE;
            case 24:
                // A new AccessViewBuilder is made on every call. Nothing here caches it.
                return new AccessViewBuilder(activity);
            case 25:
                activity.openWebPage("/dashboard/messages");
                return Unit.INSTANCE;
            case 26:
                activity.showMessages();
                return Unit.INSTANCE;
            case 27:
                activity.showTests();
                return Unit.INSTANCE;
            case 28:
                activity.showTests();
                return Unit.INSTANCE;
            default: {
                // Builds an ActivityCallbacks wired to the current AccessViewBuilder, the api client and
                // three ActivityCallback objects (kinds 8, 9 and 10).
                AccessViewBuilder uiHelper = activity.uiHelper();
                ApiClient api = activity.api;
                // ScreenAction kind 3 and ScreenListener kind 2 are made fresh for each call,
                // bound to this activity.
                ScreenAction screenAction = new ScreenAction(3, activity);
                ScreenListener screenListener = new ScreenListener(2, activity);
                ActivityCallback firstCallback = new ActivityCallback(activity, 8);
                ActivityCallback secondCallback = new ActivityCallback(activity, 9);
                ActivityCallback thirdCallback = new ActivityCallback(activity, 10);
                return new ActivityCallbacks(activity, uiHelper, api, screenAction, screenListener, firstCallback, secondCallback, thirdCallback);
            }
        }
    }
}
