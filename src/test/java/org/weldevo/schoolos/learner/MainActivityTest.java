package org.weldevo.schoolos.learner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.learner.LearnerStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolservice.SchoolService;

/** MainActivity's email sign-in, session, tabs, errors, live updates and account, against the stand-in. */
public class MainActivityTest extends AppTestSupport {
    private static final String AMANI = "amani.otieno@greenhill.example";
    private static final String GRACE = "grace.otieno@greenhill.example";

    /**
     * The assertion message prints the visible texts, so a failed sign-in shows the error the app
     * displayed.
     */
    private MainActivity signedIn(String email, String password, boolean parent) {
        MainActivity main = emailSignIn(parent);
        fill(main, email, password);
        tap(main, "Sign in");
        assertNotNull(texts(main).toString(), main.user);
        return main;
    }

    private static JSONObject saved() {
        return new LearnerStore(app(), false).profile();
    }

    private static Intent started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started from " + texts(activity), next);
        return next;
    }

    private static AlertDialog dialog(String title) {
        // Requires the latest dialog to be showing and to have this title before a caller presses
        // one of its buttons.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** A plain client of the stand-in, for what school staff do elsewhere. */
    private JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // The response body is parsed as a JSON object whether it succeeds or fails, and the HTTP
        // code is added under "status" so callers can check refusals such as 401.
        HttpURLConnection connection = (HttpURLConnection) new URL(school.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Codes below 300 are read from the input stream and others from the error stream, since
        // getInputStream throws on error codes.
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
        }
    }

    private String login(String email, String password) throws Exception {
        // The same school code the app uses, so the token belongs to that school.
        JSONObject body = new JSONObject().put("schoolCode", "greenhill").put("email", email).put("password", password);
        return call("POST", "/auth/login", null, body).getString("accessToken");
    }


    // Job 1
    @Test
    public void emailSignInNeedsEveryFieldThenSavesTheSessionAndOpensIt() throws Exception {
        MainActivity main = emailSignIn(false);
        assertTrue(shows(main, "EMAIL SIGN IN"));
        // With every field empty the form only shows its message.
        tap(main, "Sign in");
        assertTrue(shows(main, "Enter your school code, email and password."));
        tap(main, "Forgot password");
        // "Forgot password" opens a VIEW intent for the web page, not another activity.
        Intent page = started(main);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("/forgot-password", page.getData().getPath());
        click(main, "Back");
        // Back from email sign-in finishes this activity and starts WelcomeActivity again.
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), started(main).getComponent().getClassName());

        MainActivity again = emailSignIn(false);
        // Mixed case with a trailing space in the email, and padding in the code: the stored email
        // comes back as AMANI and the stored code as "greenhill".
        fill(again, "Amani.Otieno@Greenhill.example ", "Amani-Learner-2026");
        field(again, "School code").setText(" GREENHILL ");
        tap(again, "Sign in");
        assertTrue(shows(again, "Hello, Amani"));
        assertEquals(AMANI, saved().getJSONObject("user").getString("email"));
        assertEquals("greenhill", app().getSharedPreferences("preferences", 0).getString("schoolCode", null));
    }

    // Job 2: the session's checks, the profile, the tab asked for (from a notification) and live updates
    @Test
    public void sessionLoadsTheProfileAndOpensTheTabAskedFor() throws Exception {
        // A parent lands on "parent-home" with parent tabs only, the profile stores two children,
        // and the live stream is running.
        MainActivity parent = signedIn(GRACE, "Grace-Parent-2026", true);
        assertEquals("parent-home", parent.screen);
        for (String tab : List.of("Home", "Children", "Fees", "Updates", "Account")) assertNotNull(find(parent, tab));
        assertFalse(texts(parent).contains("Tests"));
        assertEquals(2, saved().getJSONArray("children").length());
        assertTrue(parent.liveRunning);

        // The "openMessages" extra, as a notification would send it, opens the Updates tab.
        MainActivity fromNotice = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("openMessages", true));
        settle(fromNotice);
        assertEquals("parent-updates", fromNotice.screen);
        assertEquals("Updates", fromNotice.selectedTab);
    }

    // Job 3
    @Test
    public void savedSessionOpensAgainWhenTheAppRestarts() throws Exception {
        signedIn(AMANI, "Amani-Learner-2026", false);
        // Even without the LAUNCHER category, WelcomeActivity forwards straight to MainActivity
        // once a session is saved.
        Activity welcome = start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).setClassName(app(), WelcomeActivity.class.getName()));
        Intent next = started(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next);
        settle(main);
        assertTrue(shows(main, "Hello, Amani"));
        assertEquals("s-amani", main.learnerId);
        assertEquals("s-amani", saved().getJSONObject("learner").getString("id"));
    }

    // Job 4: tabs, back, and leaving a running test asks first; its draft reopens the test on the next start
    @Test
    public void tabsAndBackAskBeforeLeavingARunningTest() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        for (String tab : List.of("Home", "Tests", "Chats", "Account")) assertNotNull(find(main, tab));
        assertFalse(texts(main).contains("Fees"));
        click(main, "Tests");
        settle(main);
        assertEquals("tests", main.screen);
        click(main, "Fractions check");
        settle(main);
        assertEquals("test", main.screen);
        // Back steps from details to the list and from the list to home.
        main.onBackPressed();
        settle(main);
        assertEquals("tests", main.screen);
        main.onBackPressed();
        settle(main);
        assertEquals("home", main.screen);

        click(main, "Tests");
        settle(main);
        click(main, "Fractions check");
        settle(main);
        tap(main, "Start or resume test");
        assertNotNull(main.quizAttempt);
        click(main, "3/4");
        // Changing tab during an attempt asks first; the negative button keeps the attempt.
        click(main, "Account");
        dialog("Leave this test?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(main.quizAttempt);
        main.onBackPressed();
        dialog("Leave this test?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(main);
        assertNull(main.quizAttempt);
        assertEquals("tests", main.screen);
        // Back from the list returns home, and back at home finishes the activity.
        main.onBackPressed();
        settle(main);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A fresh start goes straight to the fractions test's details.
        MainActivity again = start(MainActivity.class, new Intent(app(), MainActivity.class));
        settle(again);
        assertEquals("test", again.screen);
        assertTrue(shows(again, "Fractions check"));
    }

    // Job 5: offline wording, and the retry button reruns the screen that failed
    @Test
    public void offlineLoadSaysSoAndRetryRerunsTheScreen() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        // A ServerSocket on port 0 gets a free port and closes it at once, so a connection to it
        // is refused; the old base is restored in finally, so only this refresh uses the closed
        // port.
        String base = System.getProperty("schoolos.api.base");
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("schoolos.api.base", "http://127.0.0.1:" + closed + "/api");
        try {
            tap(main, "Refresh progress");
        } finally {
            System.setProperty("schoolos.api.base", base);
        }
        assertTrue(shows(main, "You're offline. Check your connection and try again. Your saved work stays on this phone."));
        assertFalse(shows(main, "Attendance"));
        // The retry runs the same refresh against the restored base, and the error and the button
        // go away.
        tap(main, "Try again");
        assertTrue(shows(main, "Attendance"));
        assertFalse(shows(main, "You're offline"));
        assertEquals(View.GONE, main.retryButton.getVisibility());
    }

    // Job 6: an event from /live/events shows the code's notice while in front, then refreshes the open list
    @Test
    public void liveEventShowsItsNoticeAndRefreshesTheOpenList() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        click(main, "Chats");
        settle(main);
        assertEquals("chat-list", main.screen);
        String teacher = login("peter.mwangi@greenhill.example", "Peter-Teacher-2026");
        JSONObject chat = new JSONObject().put("recipientId", "u-amani").put("subject", "Chat").put("message", "Bring your ruler today");
        // A one-element array lets the lambda keep the time of its next send; the teacher posts at
        // most once a second, each time with a new clientMessageId.
        long[] nextSend = {0};
        // The stream may connect a moment after the screen opens: the teacher writes again until an event gets through.
        waitUntil(() -> {
            if (System.currentTimeMillis() >= nextSend[0]) {
                nextSend[0] = System.currentTimeMillis() + 1000;
                try {
                    call("POST", "/inbox", teacher, chat.put("clientMessageId", UUID.randomUUID().toString()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return shows(main, "Your conversations have an update.");
        });
        // The notice comes first; the list refreshes only after 1500 ms of looper time.
        assertFalse(shows(main, "Bring your ruler today"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle(main);
        assertTrue(shows(main, "Bring your ruler today"));

        // Pausing stops the live stream and resuming starts it again.
        lifecycle(main).pause();
        assertFalse(main.liveRunning);
        lifecycle(main).resume();
        assertTrue(main.liveRunning);
    }

    // Job 7: change password, the privacy and security pages, sign out
    @Test
    public void accountChangesPasswordOpensPagesAndSignsOut() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        click(main, "Account");
        assertTrue(texts(main).containsAll(List.of("Amani Otieno", AMANI, "Greenhill Academy")));
        tap(main, "Privacy");
        assertEquals("/privacy", started(main).getData().getPath());
        tap(main, "Security");
        assertEquals("/security", started(main).getData().getPath());

        tap(main, "Change password");
        field(main, "Current password").setText("Amani-Learner-2026");
        // "Short-2026" has 10 characters, below the 12 required, so nothing is sent.
        field(main, "New password").setText("Short-2026");
        field(main, "Confirm new password").setText("Short-2026");
        tap(main, "Save password");
        assertTrue(shows(main, "Use at least 12 characters and enter the same new password twice."));
        field(main, "New password").setText("Amani-Changed-2026");
        field(main, "Confirm new password").setText("Amani-Changed-2026");
        tap(main, "Save password");
        assertTrue(shows(main, "Password changed. Sign in with your new password."));
        // Changing the password also removes the stored session and returns to sign-in.
        assertNull(saved());

        fill(main, AMANI, "Amani-Changed-2026");
        tap(main, "Sign in");
        assertTrue(shows(main, "Hello, Amani"));
        String token = main.api.session.getString("accessToken");
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("school", "School", NotificationManager.IMPORTANCE_DEFAULT));
        notifications.notify(1, new Notification.Builder(main, "school").setContentTitle("Notice").build());
        click(main, "Account");
        tap(main, "Sign out");
        assertTrue(shows(main, "EMAIL SIGN IN"));
        assertNull(saved());
        assertEquals(401, call("GET", "/auth/me", token, null).getInt("status"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(main.liveRunning);
    }

    // Branches of the role check: a learner in parent sign-in is refused with the code's message; an account
    // that is no longer a learner or parent is signed out when its session opens
    @Test
    public void roleChecksRefuseTheWrongSignInAndSignOutOtherRoles() throws Exception {
        // The parent form refuses a learner account and stores nothing.
        MainActivity main = emailSignIn(true);
        fill(main, AMANI, "Amani-Learner-2026");
        tap(main, "Sign in");
        assertTrue(shows(main, "Use the parent account supplied by your school."));
        assertNull(saved());

        signedIn(AMANI, "Amani-Learner-2026", false);
        account("u-amani").put("role", "TEACHER");
        MainActivity reopened = start(MainActivity.class, new Intent(app(), MainActivity.class));
        settle(reopened);
        assertTrue(shows(reopened, "Please use a learner or parent account in this app."));
        assertTrue(shows(reopened, "EMAIL SIGN IN"));
        assertNull(saved());
    }

    // Branches: a 403 plan code opens the session screen, whose portal check then blocks access until the school
    // has the portal again
    @Test
    public void planCodeReopensTheSessionAndAMissingPortalBlocksAccess() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        @SuppressWarnings("unchecked")
        List<String> features = (List<String>) school.school().get("features");
        features.remove("STUDENT_PORTAL");
        tap(main, "Refresh progress");
        assertEquals("blocked", main.screen);
        assertTrue(shows(main, "The learner portal is not available"));
        assertNotNull(saved());
        features.add("STUDENT_PORTAL");
        tap(main, "Check again");
        assertTrue(shows(main, "Hello, Amani"));
    }

    // Branches of a 401: with a session it signs out; while signing in it shows the school's message (here the
    // authenticator step), and the code then signs in
    @Test
    public void unauthorizedEndsASessionButOnlyExplainsASignIn() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        school.reset();
        tap(main, "Refresh progress");
        assertEquals("login", main.screen);
        assertTrue(shows(main, "Your session ended. Sign in again."));
        assertNull(saved());
        assertFalse(main.liveRunning);

        fill(main, "baraka.kamau@greenhill.example", "Baraka-Learner-2026");
        tap(main, "Sign in");
        // This account needs a second factor: the first try only explains it and stores nothing.
        assertTrue(shows(main, "Enter the code from your authenticator app or a recovery code."));
        assertNull(saved());
        field(main, "Authenticator code (if enabled)").setText(SchoolService.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 1000));
        tap(main, "Sign in");
        assertTrue(shows(main, "Hello, Baraka"));
    }

    // Branch of TaskRunner's generation check: a result that arrives after the screen changed is dropped
    @Test
    public void staleResultIsDroppedAfterTheScreenChanged() throws Exception {
        MainActivity main = signedIn(AMANI, "Amani-Learner-2026", false);
        // Two clicks with no wait between them: the Tests load is still running when Account
        // opens, so exactly one load is counted.
        find(main, "Tests").performClick();
        find(main, "Account").performClick();
        assertEquals(1, main.loadingCount);
        settle(main);
        // The late Tests result is dropped, so the account screen stays and the loading view ends
        // hidden.
        assertEquals("account", main.screen);
        assertFalse(shows(main, "class tests"));
        assertEquals(View.GONE, main.loadingView.getVisibility());
    }
}
