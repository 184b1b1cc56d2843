/*
 * Sets up push notifications as a chain of three steps, each a new instance with a different kind.
 * Kind 1 takes the server's push configuration; if push is enabled with a non-blank android appId
 * and apiKey, it saves that section, initialises Firebase when no app exists, creates the
 * notification channel and requests a messaging token. On success, MultiTask passes the token to a
 * kind 2 instance, which registers it through ApiRequestTask kind 1. The result then reaches a
 * kind 0 instance, which records push as on. The notify flag is carried through every step and
 * only decides whether status messages appear.
 */
package app.learner.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

public final class PushSetupCallback implements Function1<Object, Object> {
    public final int kind;
    public final MainActivity activity;
    /**
     * When false, status messages are not shown; each follow-up callback is built with the same
     * value.
     */
    public final boolean notify;

    /**
     * The two-argument form always starts the chain at kind 1, the step that takes the
     * configuration.
     */
    public PushSetupCallback(MainActivity activity, boolean notify) {
        this.kind = 1;
        this.notify = notify;
        this.activity = activity;
    }

    public PushSetupCallback(MainActivity activity, boolean notify, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.notify = notify;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            boolean notify = this.notify;
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 0:
                    // Kind 0 runs after the token was registered; its input is only checked for
                    // null.
                    Intrinsics.checkNotNullParameter(input, "it");
                    // Records push as enabled under key push in the preferences file.
                    mainActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("push", true).apply();
                    if (notify) {
                        mainActivity.showStatus("School notifications are enabled.");
                    }
                    return Unit.INSTANCE;
                case 1:
                    JSONObject configuration = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(configuration, "configuration");
                    // A missing android section becomes an empty object, so the blank checks below
                    // fail and control reaches the awaiting-configuration message instead of
                    // throwing.
                    JSONObject androidConfig = configuration.optJSONObject("android");
                    if (androidConfig == null) {
                        androidConfig = new JSONObject();
                    }
                    // optBoolean gives false when enabled is missing, so push stays off unless the
                    // server sets it.
                    if (configuration.optBoolean("enabled")) {
                        String appId = androidConfig.optString("appId");
                        Intrinsics.checkNotNullExpressionValue(appId, "optString(...)");
                        if (!StringsKt.isBlank(appId)) {
                            String apiKey = androidConfig.optString("apiKey");
                            Intrinsics.checkNotNullExpressionValue(apiKey, "optString(...)");
                            if (!StringsKt.isBlank(apiKey)) {
                                // The android section is saved as JSON text under firebase before
                                // any initialisation.
                                mainActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("firebase", androidConfig.toString()).apply();
                                // Initialisation runs only when FirebaseApp.getApps() is empty. A repeated
                                // call does not initialise again, even if the stored configuration
                                // has changed.
                                if (FirebaseApp.getApps(mainActivity).isEmpty()) {
                                    // Both keys were already found non-blank above, so getString
                                    // and checkNotEmpty pass here.
                                    String applicationId = androidConfig.getString("appId");
                                    Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
                                    String firebaseApiKey = androidConfig.getString("apiKey");
                                    Preconditions.checkNotEmpty(firebaseApiKey, "ApiKey must be set.");
                                    // projectId and messagingSenderId are optional in
                                    // FirebaseOptions, so a missing one is passed on as null.
                                    String projectId = androidConfig.optString("projectId", null);
                                    String senderId = androidConfig.optString("messagingSenderId", null);
                                    FirebaseApp.initializeApp(mainActivity, new FirebaseOptions.Builder().setApplicationId(applicationId).setApiKey(firebaseApiKey).setGcmSenderId(senderId).setProjectId(projectId).build());
                                }
                                // The channel id must match the one that incoming notifications use.
                                mainActivity.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("school_updates", "School updates", NotificationManager.IMPORTANCE_DEFAULT));
                                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                                Intrinsics.checkNotNullExpressionValue(firebaseMessaging, "getInstance(...)");
                                // Turns on Firebase Messaging auto-initialisation before the token
                                // is requested.
                                firebaseMessaging.setAutoInitEnabled(true);
                                // getToken completes asynchronously; both listeners below run on
                                // the main-thread executor.
                                Task tokenTask = firebaseMessaging.getToken();
                                // This kind 2 instance is the next step and receives the token
                                // string once MultiTask delivers it.
                                PushSetupCallback tokenCallback = new PushSetupCallback(mainActivity, notify, 2);
                                MultiTask successListener = new MultiTask(0, tokenCallback);
                                Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                                tokenTask.addOnSuccessListener(mainExecutor, successListener);
                                // Failures go to ProxyRetentionCallback with the same activity and
                                // notify flag.
                                tokenTask.addOnFailureListener(mainExecutor, new ProxyRetentionCallback(mainActivity, notify));
                                return Unit.INSTANCE;
                            }
                        }
                    }
                    // Reached when push is disabled or the appId or apiKey is blank.
                    if (notify) {
                        mainActivity.showStatus("Push is awaiting Firebase configuration. Your in-app messages and live updates remain available.");
                    }
                    return Unit.INSTANCE;
                default:
                    // The registration result goes to a new kind 0 instance, which stores the
                    // preference.
                    String token = (String) input;
                    mainActivity.runAsync(new ApiRequestTask(mainActivity, token, 1), new PushSetupCallback(mainActivity, notify, 0));
                    return Unit.INSTANCE;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Passes checked exceptions such as JSONException through invoke() undeclared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
