/*
 * Robolectric tests that sign a learner in and drive Home, the Account screen's notification
 * switch and SchoolMessagingService, then check the school service's tables, the "preferences"
 * SharedPreferences and the shadow NotificationManager. The Firebase client cannot get a token on
 * the host, so each turn-on first waits for the failure message and then passes a token to a
 * callback wrapped in MultiTask, as the token task's success would. FirebaseApp instances are
 * deleted before and after every test, so a configured app never carries over into the next test.
 */
package org.weldevo.schoolos.learner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.learner.ui.ActivityCallback;
import app.learner.ui.MultiTask;
import app.learner.ui.PushSetupCallback;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/** The learner's Home, school notifications on and off, and the messaging service. */
public class NotificationsTest extends AppTestSupport {
    /**
     * Shown when the token request fails; turnOn and the registration test wait for it before they
     * pass in a token.
     */
    private static final String FAILED = "Could not register notifications. Check your connection and try again.";
    /**
     * Shown when the school's push settings are missing or incomplete; the test without settings
     * waits for it after each tap.
     */
    private static final String AWAITING = "Push is awaiting Firebase configuration. Your in-app messages and live updates remain available.";

    /** FirebaseApp keeps its apps in a static map, which outlives one test on the host. */
    @Before
    @After
    public void noFirebaseApp() {
        // Deleting every app registered for the application context resets the static registry, so
        // FirebaseApp.getApps is empty again.
        for (FirebaseApp firebase : FirebaseApp.getApps(app())) firebase.delete();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the app keeps its "push" flag and its saved "firebase"
        // JSON settings here.
        return app().getSharedPreferences("preferences", 0);
    }

    /** Amani signs in by email, as the welcome screen's email sign-in opens it, and lands on Home. */
    private static MainActivity signIn() {
        return signIn("amani.otieno@greenhill.example", "Amani-Learner-2026", false);
    }

    /** Account's "Turn on"; the real client can't get a token here, so its success is handed on as the token task would. */
    private static void turnOn(MainActivity main, String token) {
        click(main, "Account");
        click(main, "Turn on school notifications");
        // Waiting for FAILED means the real token request has finished before the success is
        // passed in, so the last message checked is the enabled one.
        waitUntil(() -> shows(main, FAILED));
        // Calling onSuccess with the token runs the same registration path that a real token
        // would.
        new MultiTask(0, new PushSetupCallback(main, true, 2)).onSuccess(token);
        waitUntil(() -> shows(main, "School notifications are enabled."));
    }

    /** The devices registered at the school (the stand-in's data): "userId token". */
    @SuppressWarnings("unchecked")
    private List<String> devices() {
        List<String> out = new ArrayList<>();
        // Locking on the school object keeps this read from overlapping other code that
        // synchronizes on it.
        synchronized (school) {
            // Each row becomes "userId token", the form the tests compare against.
            for (Map<String, Object> device : school.table("devices")) out.add(device.get("userId") + " " + device.get("token"));
        }
        return out;
    }

    private static RemoteMessage message(String notificationId) {
        Bundle data = new Bundle();
        // A null id leaves the bundle empty, which gives a message with no notificationId.
        if (notificationId != null) data.putString("notificationId", notificationId);
        return new RemoteMessage(data);
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // Job 1
    @Test
    public void homeShowsPublishedResultsAndAttendanceAndRefreshes() {
        MainActivity main = signIn();
        List<String> home = texts(main);
        // containsAll checks only that each text is present; the order of the two subjects is
        // checked next. The 79% fits 64/80 = 80% and 78/100 = 78%.
        assertTrue(home.toString(), home.containsAll(List.of("Hello, Amani", "2", "Published results", "79%", "Average score", "Attendance",
                "2 present  \u00b7  1 absent", "School-recorded present and absent days", "Recent results", "English", "64.0 / 80.0 points",
                "Mathematics", "78.0 / 100.0 points", "Term 3")));
        assertTrue(home.indexOf("English") < home.indexOf("Mathematics"));

        ((List<?>) school.school().get("features")).removeAll(List.of("EXAMS_GRADING", "ATTENDANCE"));
        click(main, "Refresh progress");
        waitUntil(() -> shows(main, "Your school has not recorded attendance yet."));
        // The em dash stands in place of the average when there are no published results.
        assertTrue(texts(main).containsAll(List.of("0", "\u2014", "0 present  \u00b7  0 absent", "Your results will appear after your school publishes them.")));
        assertFalse(shows(main, "Recent results"));
    }

    // Job 2, with the token failure path the real client takes here
    @Test
    public void turningNotificationsOnStartsFirebaseAndRegistersThePhone() throws Exception {
        MainActivity main = signIn();
        click(main, "Account");
        click(main, "Turn on school notifications");
        waitUntil(() -> shows(main, FAILED));
        // The push settings are saved when the switch is tapped, even though the token request
        // then fails.
        assertEquals("1:204918273645:android:5c1d2e3f4a5b6c7d", new JSONObject(prefs().getString("firebase", "{}")).getString("appId"));
        assertEquals("greenhill-learner", FirebaseApp.getInstance().getOptions().getProjectId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("school_updates"));
        // Until a token arrives, the push flag stays false and no device is registered.
        assertFalse(prefs().getBoolean("push", false));
        assertEquals(List.of(), devices());

        // After the token is passed in, the flag turns on and exactly one device row holds the
        // learner's id and this token.
        new MultiTask(0, new PushSetupCallback(main, true, 2)).onSuccess("phone-token");
        waitUntil(() -> shows(main, "School notifications are enabled."));
        assertTrue(prefs().getBoolean("push", false));
        assertEquals(List.of("u-amani phone-token"), devices());
    }

    // Job 3
    @Test
    public void turningNotificationsOffUnregistersThePhoneAndStopsMessaging() {
        MainActivity main = signIn();
        turnOn(main, "phone-token");
        click(main, "Turn off notifications on this phone");
        // The flag is cleared as soon as the button is tapped, before the phone's token comes
        // back.
        assertFalse(prefs().getBoolean("push", true));
        // The phone's token, as the token task's success would hand it on.
        new MultiTask(1, new ActivityCallback(main, 11)).onSuccess("phone-token");
        waitUntil(() -> shows(main, "Notifications disabled on this phone."));
        assertEquals(List.of(), devices());
        // Auto-init is turned off, so messaging does not restart on its own.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    // Job 4
    @Test
    public void pushedMessageBecomesOneNotificationPerIdThatOpensTheChats() {
        signIn();
        prefs().edit().putBoolean("push", true).commit();
        SchoolMessagingService service = Robolectric.setupService(SchoolMessagingService.class);
        // Five messages with ids n-1, n-1, n-2, none and none give three notifications: a repeated
        // id replaces its notification, and the two messages without an id share one.
        for (String id : new String[] {"n-1", "n-1", "n-2", null, null}) service.onMessageReceived(message(id));
        List<Notification> shown = notifications();
        assertEquals(3, shown.size());
        Notification first = shown.get(0);
        assertEquals("school_updates", first.getChannelId());
        assertEquals("ScholarOs", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have a new school update. Open the app to view it.", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Starting MainActivity with the intent saved in the notification's PendingIntent acts as
        // a tap on it.
        MainActivity tapped = start(MainActivity.class, shadowOf(first.contentIntent).getSavedIntent());
        waitUntil(() -> "chat-list".equals(tapped.screen));

        // With a session and push on, a new token is registered at once.
        service.onNewToken("new-token");
        waitUntil(() -> devices().contains("u-amani new-token"));
    }

    @Test
    public void withoutAPushConfigNothingStartsAndTurningOffSaysNotEnabled() {
        MainActivity main = signIn();
        // With the school's push settings removed, turning on shows AWAITING and starts nothing.
        school.school().remove("push");
        click(main, "Account");
        click(main, "Turn on school notifications");
        waitUntil(() -> shows(main, AWAITING));

        // A blank apiKey still counts as incomplete, so the second attempt also ends in AWAITING,
        // saves no settings and creates no FirebaseApp.
        school.school().put("push", Map.of("enabled", true, "android", Map.of("appId", "1:204918273645:android:5c1d2e3f4a5b6c7d", "apiKey", " ")));
        // Going to Home and back to Account clears the earlier message, so the check on AWAITING
        // below only passes if the next tap shows it again.
        click(main, "Home");
        click(main, "Account");
        settle(main);
        assertFalse(shows(main, AWAITING));
        click(main, "Turn on school notifications");
        waitUntil(() -> shows(main, AWAITING));
        assertNull(prefs().getString("firebase", null));
        assertTrue(FirebaseApp.getApps(app()).isEmpty());

        // The flag is set by hand with Firebase never started, so turning off only clears the flag
        // and reports by toast.
        prefs().edit().putBoolean("push", true).commit();
        click(main, "Turn off notifications on this phone");
        assertEquals("Notifications are not enabled.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("push", true));
    }

    @Test
    public void withoutASessionOrWithPushOffMessagesAreDroppedAndTokensKept() {
        // With push on but no session, both the message and the token are dropped.
        prefs().edit().putBoolean("push", true).commit();
        SchoolMessagingService service = Robolectric.setupService(SchoolMessagingService.class);
        service.onMessageReceived(message("n-1"));
        service.onNewToken("token-without-session");

        // Once signed in but with push off, messages and tokens are still dropped, so no
        // notification or device row appears.
        prefs().edit().putBoolean("push", false).commit();
        signIn();
        service.onMessageReceived(message("n-2"));
        service.onNewToken("token-with-push-off");
        assertEquals(List.of(), notifications());
        assertEquals(List.of(), devices());
    }
}
