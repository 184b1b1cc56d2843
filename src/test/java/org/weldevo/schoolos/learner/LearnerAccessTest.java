/*
 * Tests the learner sign-in flow under Robolectric. WelcomeActivity sends the user either to
 * LearnerAccessActivity or, with intent extras, to MainActivity for email sign-in. The access
 * screen sends a school code and admission number, shows a six-digit approval code and keeps the
 * pending request on the phone in LearnerStore(app, true). The school service approves or rejects
 * that code through decideAccess, and the screen's poll or a tap on "Check approval" then stores a
 * session in LearnerStore(app, false) and opens MainActivity. Robolectric only records started
 * activities, so follow() starts each one by hand. The last test checks what application start
 * clears and when it starts Firebase.
 */
package org.weldevo.schoolos.learner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.TextView;

import app.learner.LearnerStore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import schoolservice.SchoolService;

/** The welcome screen and learner sign-in by school approval, against the school-service stand-in. */
public class LearnerAccessTest extends AppTestSupport {
    /**
     * Status text shown while the school has not yet decided the request.
     */
    private static final String WAITING = "Waiting for your school to approve this phone.";

    /** The app as the launcher opens it. */
    private static Activity launch() {
        // Resolves the launcher activity from the manifest and checks that it is WelcomeActivity,
        // so the app starts as the launcher would start it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String launcher = app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        assertEquals(WelcomeActivity.class.getName(), launcher);
        return start(WelcomeActivity.class, intent.setClassName(app(), launcher));
    }

    /** Starts the activity the given one started, as Android would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, while peekNextStartedActivity
        // leaves it for a later follow().
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + texts(from), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    private static LearnerAccessActivity signInScreen() {
        return start(LearnerAccessActivity.class, new Intent(app(), LearnerAccessActivity.class));
    }

    /** Types the school code and admission number and asks for approval; returns the six-digit code shown. */
    private static String request(LearnerAccessActivity activity, String schoolCode, String admission) {
        field(activity, "School code").setText(schoolCode);
        field(activity, "Admission number").setText(admission);
        click(activity, "Request school approval");
        // The request runs off the main thread, so this waits for the pending screen to show both
        // the admission number and the waiting text.
        waitUntil(() -> shows(activity, "Admission number: " + admission) && shows(activity, WAITING));
        return ((TextView) find(activity, "School approval code")).getText().toString();
    }

    private static JSONObject deviceRequest() {
        // Returns the request stored on the phone; null means no request is pending.
        return new LearnerStore(app(), true).profile();
    }

    private static void assertBackAtSignIn(LearnerAccessActivity activity, String message) {
        waitUntil(() -> shows(activity, message));
        assertTrue(shows(activity, "Request school approval"));
        // Back at sign-in also means the stored request has been deleted.
        assertNull(deviceRequest());
    }


    // Job 1
    @Test
    public void newUserSeesWelcomeAndChoosesLearnerOrEmailSignIn() {
        Activity welcome = launch();
        assertTrue(texts(welcome).containsAll(List.of("Welcome", "I'm a learner", "Parent sign in")));
        click(welcome, "I'm a learner");
        // Choosing learner finishes the welcome screen, so Back does not return to it.
        assertTrue(welcome.isFinishing());
        assertTrue(shows(follow(welcome, LearnerAccessActivity.class), "Sign in with your admission number"));

        Activity again = launch();
        click(again, "Parent sign in");
        Intent next = shadowOf(again).peekNextStartedActivity();
        // Parent sign-in sets both extras; email sign-in from the access screen sets only
        // emailLogin.
        assertTrue(next.getBooleanExtra("emailLogin", false) && next.getBooleanExtra("parentLogin", false));
        assertTrue(shows(follow(again, MainActivity.class), "Parent sign in"));
    }

    // Job 2
    @Test
    public void requestShowsTheApprovalCodeAndNeedsBothFields() {
        Activity welcome = launch();
        click(welcome, "I'm a learner");
        LearnerAccessActivity access = follow(welcome, LearnerAccessActivity.class);
        // With both fields empty the screen asks for them and stores nothing.
        click(access, "Request school approval");
        assertTrue(shows(access, "Enter your school code and admission number."));
        assertNull(deviceRequest());

        // The school code is trimmed and lowercased: " GREENHILL " becomes "greenhill".
        String code = request(access, " GREENHILL ", "GH-1001");
        assertTrue(code.matches("\\d{6}"));
        assertTrue(shows(access, "School code: greenhill"));
        // The device secret is 64 lowercase hex digits, that is 32 bytes.
        assertTrue(deviceRequest().optString("deviceSecret").matches("[0-9a-f]{64}"));
        Map<String, Object> atSchool = school.decideAccess(code, true);
        assertEquals("GH-1001", atSchool.get("admissionNumber"));
        // The device name sent to the school is Build.MANUFACTURER and Build.MODEL joined by a
        // space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, atSchool.get("deviceName"));
    }

    // Job 3: the screen polls by itself and an approved learner is signed in
    @Test
    public void approvedLearnerIsSignedInByTheScreensOwnPoll() {
        LearnerAccessActivity access = signInScreen();
        String code = request(access, "greenhill", "GH-1001");
        school.decideAccess(code, true);
        // Moves the main looper clock forward 5 seconds, so the screen's own scheduled poll runs
        // without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(access::isFinishing);
        JSONObject session = new LearnerStore(app(), false).profile();
        assertEquals("device", session.optString("loginMethod"));
        assertEquals("STUDENT", session.optJSONObject("user").optString("role"));
        Activity main = follow(access, MainActivity.class);
        waitUntil(() -> shows(main, "Amani"));
    }

    // Job 4
    @Test
    public void authenticatorAccountVerifiesWithItsCode() {
        LearnerAccessActivity access = signInScreen();
        String code = request(access, "greenhill", "GH-1002");
        // The authenticator section stays hidden until an approved account turns out to need a
        // code.
        View section = access.mfaLayout;
        assertEquals(View.GONE, section.getVisibility());
        school.decideAccess(code, true);
        click(access, "Check approval");
        waitUntil(() -> section.getVisibility() == View.VISIBLE);
        assertTrue(shows(access, "Enter the code from your authenticator app or a recovery code."));
        click(access, "Verify authenticator");
        assertTrue(shows(access, "Enter your authenticator or recovery code."));
        // Computes the current authenticator code from the account's shared secret and the current
        // Unix time in seconds.
        field(access, "Authenticator or recovery code").setText(SchoolService.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 1000));
        click(access, "Verify authenticator");
        waitUntil(access::isFinishing);
        assertEquals("Baraka Kamau", new LearnerStore(app(), false).profile().optJSONObject("user").optString("fullName"));
        assertEquals(MainActivity.class.getName(), shadowOf(access).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 5
    @Test
    public void cancelEndsTheRequestAtTheSchoolAndForgetOnlyOnThePhone() {
        LearnerAccessActivity access = signInScreen();
        String cancelled = request(access, "greenhill", "GH-1001");
        click(access, "Cancel access request");
        assertBackAtSignIn(access, "Access request cancelled.");
        // A cancelled request no longer exists at the school, so deciding it throws.
        assertThrows(RuntimeException.class, () -> school.decideAccess(cancelled, true));

        String forgotten = request(access, "greenhill", "GH-1003");
        // Forgetting clears only the phone's copy; the school still holds the request, which can
        // still be approved.
        click(access, "Forget this phone request");
        assertTrue(shows(access, "Request school approval"));
        assertNull(deviceRequest());
        assertEquals("APPROVED", school.decideAccess(forgotten, true).get("status"));
    }

    // Job 6
    @Test
    public void reopeningWithARequestPendingLandsOnTheApprovalScreen() {
        String code = request(signInScreen(), "greenhill", "GH-1001");
        Activity welcome = launch();
        // A pending stored request makes the welcome screen finish and forward to the approval
        // screen, which shows the same code.
        assertTrue(welcome.isFinishing());
        Activity access = follow(welcome, LearnerAccessActivity.class);
        assertEquals(code, ((TextView) find(access, "School approval code")).getText().toString());
    }

    // Job 7
    @Test
    public void backReturnsToWelcomeAndEmailSignInOpensMain() {
        LearnerAccessActivity access = signInScreen();
        click(access, "Back to welcome");
        assertTrue(access.isFinishing());
        assertTrue(shows(follow(access, WelcomeActivity.class), "I'm a learner"));

        LearnerAccessActivity other = signInScreen();
        click(other, "Use email and password");
        Intent next = shadowOf(other).peekNextStartedActivity();
        assertTrue(next.getBooleanExtra("emailLogin", false));
        assertFalse(next.getBooleanExtra("parentLogin", false));
        assertTrue(shows(follow(other, MainActivity.class), "EMAIL SIGN IN"));
    }

    // Job 8
    @Test
    public void applicationStartClearsOwnerSessionAndStartsFirebaseOnlyFromSavedConfig() throws Exception {
        // Removes any FirebaseApp left from earlier tests so that the emptiness check reflects
        // only this onCreate.
        for (FirebaseApp existing : FirebaseApp.getApps(app())) existing.delete();
        // Creates the owner-session key, a stored owner-session value and two preferences, to see
        // what application start clears.
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("schoolos_owner_session", KeyProperties.PURPOSE_ENCRYPT).build());
        generator.generateKey();
        app().getSharedPreferences("secure_owner_session", 0).edit().putString("value", "old").commit();
        SharedPreferences preferences = app().getSharedPreferences("preferences", 0);
        preferences.edit().putString("portal", "parent").putString("schoolCode", "greenhill").commit();

        app().onCreate();
        // Start empties the owner-session store, deletes its key and removes "portal" but keeps
        // "schoolCode"; with no saved config no Firebase app is created.
        assertTrue(app().getSharedPreferences("secure_owner_session", 0).getAll().isEmpty());
        assertFalse(preferences.contains("portal"));
        assertTrue(preferences.contains("schoolCode"));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias("schoolos_owner_session"));
        assertTrue(FirebaseApp.getApps(app()).isEmpty());

        // With push on and a saved Firebase config, start creates the default app from those
        // options and turns messaging auto-init off.
        preferences.edit().putBoolean("push", true).putString("firebase", "{\"appId\":\"1:204918273645:android:5c1d2e3f4a5b6c7d\","
                + "\"apiKey\":\"test-key\",\"projectId\":\"greenhill-learner\",\"messagingSenderId\":\"204918273645\"}").commit();
        app().onCreate();
        assertEquals("greenhill-learner", FirebaseApp.getInstance().getOptions().getProjectId());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Deleted so that the default app does not leak into later tests.
        FirebaseApp.getInstance().delete();
    }

    // Branches: the device secret is kept for the same learner (a failed request included) and new for another
    @Test
    public void deviceSecretIsReusedForTheSameLearnerOnly() throws Exception {
        LearnerAccessActivity access = signInScreen();
        field(access, "School code").setText("greenhill");
        field(access, "Admission number").setText("GH-1004");
        click(access, "Request school approval");
        // This admission number has no account, yet the device secret is still stored after the
        // failed request.
        waitUntil(() -> shows(access, "This learner has no account yet. Contact your school office."));
        String first = deviceRequest().getString("deviceSecret");

        // Same learner with the code typed in another case: the code is normalised, so the secret
        // is reused.
        field(access, "School code").setText("GREENHILL");
        click(access, "Request school approval");
        waitUntil(() -> !access.requestInFlight);
        assertEquals(first, deviceRequest().getString("deviceSecret"));

        // A different admission number gets a new secret.
        request(access, "greenhill", "GH-1001");
        assertNotEquals(first, deviceRequest().getString("deviceSecret"));
    }

    // Branch: onPause removes the poll, so nothing is asked while paused; resuming polls again
    @Test
    public void pollStopsWhilePausedAndRunsAgainOnResume() throws Exception {
        // A controller is needed to pause and resume the activity.
        ActivityController<LearnerAccessActivity> controller = Robolectric.buildActivity(LearnerAccessActivity.class).setup();
        LearnerAccessActivity access = controller.get();
        String code = request(access, "greenhill", "GH-1001");
        controller.pause();
        school.decideAccess(code, true);
        // 30 seconds of looper time pass while paused; the sleep lets any background work run and
        // idle() delivers its results, so a poll would show up as a request in flight or a
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(access.requestInFlight || access.isFinishing());
        assertNull(new LearnerStore(app(), false).profile());

        // Resuming schedules the poll again, which finds the approval and signs in.
        controller.resume();
        waitUntil(access::isFinishing);
        assertNotNull(new LearnerStore(app(), false).profile());
    }

    // Branch: a 401 (the school no longer knows this phone) clears the request and returns to sign-in;
    // while an authenticator code is awaited a 401 keeps it, and a recovery code then signs in
    @Test
    public void unauthorizedClearsTheRequestUnlessAnAuthenticatorCodeIsAwaited() throws Exception {
        LearnerAccessActivity access = signInScreen();
        request(access, "greenhill", "GH-1001");
        // Resetting the service makes it forget the request, so the check gets a 401.
        school.reset();
        click(access, "Check approval");
        assertBackAtSignIn(access, "This phone request is not recognised. Request school approval again.");

        school.decideAccess(request(access, "greenhill", "GH-1002"), true);
        click(access, "Check approval");
        // Waits until the screen is waiting for an authenticator code and no request is running.
        waitUntil(() -> access.mfaRequired && !access.requestInFlight);
        // A second check while a code is awaited asks for the code; the pending request is not
        // cleared.
        click(access, "Check approval");
        assertTrue(shows(access, "Enter your authenticator or recovery code."));
        field(access, "Authenticator or recovery code").setText("000000");
        click(access, "Verify authenticator");
        waitUntil(() -> shows(access, "That authenticator or recovery code is not valid."));
        // A wrong code keeps the pending request so the learner can try again.
        assertNotNull(deviceRequest());
        // A recovery code with surrounding spaces is accepted, so the input is trimmed.
        field(access, "Authenticator or recovery code").setText(" RC-4821-7730 ");
        click(access, "Verify authenticator");
        waitUntil(access::isFinishing);
        assertNotNull(new LearnerStore(app(), false).profile());
    }

    // Branches: each outcome other than approval (and approval of another role) ends the request with its message
    @Test
    public void rejectedExpiredRevokedAndOtherRoleReturnToSignInWithTheirMessage() throws Exception {
        LearnerAccessActivity access = signInScreen();
        school.decideAccess(request(access, "greenhill", "GH-1001"), false);
        click(access, "Check approval");
        assertBackAtSignIn(access, "Your school rejected this request. Contact your principal or deputy.");

        request(access, "greenhill", "GH-1001");
        // Moves the service clock forward by 16 × 60,000 ms, 16 minutes, which the service treats
        // as past expiry.
        school.advanceClock(16 * 60_000);
        click(access, "Check approval");
        assertBackAtSignIn(access, "Your phone approval or request has expired. Request school approval again.");

        school.decideAccess(request(access, "greenhill", "GH-1001"), true);
        // The account is deactivated after approval, so the check reports revoked access.
        account("u-amani").put("active", false);
        click(access, "Check approval");
        assertBackAtSignIn(access, "This phone’s access was revoked. Request school approval again.");

        school.decideAccess(request(access, "greenhill", "GH-1003"), true);
        // An approved account whose role is no longer STUDENT is refused: no session is stored and
        // the screen stays open.
        account("u-zawadi").put("role", "TEACHER");
        click(access, "Check approval");
        assertBackAtSignIn(access, "Your school needs to check this learner account.");
        assertNull(new LearnerStore(app(), false).profile());
        assertFalse(access.isFinishing());
    }
}
