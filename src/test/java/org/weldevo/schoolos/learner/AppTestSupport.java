package org.weldevo.schoolos.learner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schoolservice.SchoolService;

/**
 * Runs the app as Android would, on Robolectric (the host), against the school-service stand-in
 * and the device-keystore stand-in. Each test starts from the stand-in's seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected SchoolService school;

    @Before
    public final void startHost() throws Exception {
        hostAllowsPatch();
        AndroidKeyStoreProvider.install();
        school = SchoolService.shared();
        school.reset();
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's, which Robolectric hands the app, refuses it
     * unless PATCH is in its list of methods.
     */
    static void hostAllowsPatch() throws ReflectiveOperationException {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) if (methods[i].equals("TRACE")) methods[i] = "PATCH";
    }

    /** The school's own account record (the stand-in's data), for outcomes no seeded account has. */
    protected Map<String, Object> account(String id) {
        for (Map<String, Object> user : school.table("users")) if (id.equals(user.get("id"))) return user;
        throw new AssertionError(id);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        STARTED.add(controller);
        return controller.setup().get();
    }

    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /** The controller through which Android's lifecycle reaches an activity the test started. */
    protected static ActivityController<?> lifecycle(Activity activity) {
        for (ActivityController<?> controller : STARTED) if (controller.get() == activity) return controller;
        throw new AssertionError("not started by the test: " + activity);
    }

    /** Closes the activities a test started, so none of their background work reaches the next test. */
    @After
    public final void closeActivities() {
        for (ActivityController<?> controller : STARTED)
            try {
                if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // An activity the test already finished may refuse a lifecycle step; it is gone either way.
            }
        STARTED.clear();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text the activity's screen shows, in order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    protected static boolean shows(Activity activity, String text) {
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    /** The visible view whose text or description is exactly the label. */
    protected static View find(Activity activity, String label) {
        View found = find(activity.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("no view " + label + " in " + texts(activity));
        return found;
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), label);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The first visible view labelled so that is clickable, or the clickable view holding a labelled text; not yet clicked. */
    protected static View target(Activity activity, String label) {
        List<View> hits = new ArrayList<>();
        labelled(activity.getWindow().getDecorView(), label, hits);
        for (View hit : hits) {
            for (View view = hit; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.isClickable()) return view;
            }
        }
        throw new AssertionError("nothing to tap labelled " + label + " in " + texts(activity));
    }

    private static void labelled(View view, String label, List<View> hits) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText()))) hits.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labelled(((ViewGroup) view).getChildAt(i), label, hits);
    }

    /** Clicks the view {@link #target} finds (a screen's title may carry a button's words). */
    protected static void click(Activity activity, String label) {
        target(activity, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks, then waits until no load runs. */
    protected static void tap(MainActivity main, String label) {
        click(main, label);
        settle(main);
    }

    protected static void settle(MainActivity main) {
        waitUntil(() -> !main.hasProgress());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** MainActivity's email sign-in as the welcome screen opens it (its parent sign-in when asked). */
    protected static MainActivity emailSignIn(boolean parent) {
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("emailLogin", true).putExtra("parentLogin", parent));
    }

    protected static void fill(MainActivity main, String email, String password) {
        type(main, "School code", "greenhill");
        type(main, "Email", email);
        type(main, "Password", password);
    }

    /** Email sign-in with that account; returns at the first tab with nothing loading. */
    protected static MainActivity signIn(String email, String password, boolean parent) {
        MainActivity main = emailSignIn(parent);
        fill(main, email, password);
        tap(main, "Sign in");
        waitUntil(() -> (parent ? "parent-home" : "home").equals(main.screen) && !main.hasProgress());
        return main;
    }

    /** Types into the visible field whose hint or description is the label. */
    protected static void type(Activity activity, String field, String text) {
        field(activity, field).setText(text);
    }

    /** The visible field whose hint or description is the label. */
    protected static EditText field(Activity activity, String label) {
        EditText input = field(activity.getWindow().getDecorView(), label);
        if (input == null) throw new AssertionError("no field " + label + " in " + texts(activity));
        return input;
    }

    private static EditText field(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || label.contentEquals(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText hit = field(((ViewGroup) view).getChildAt(i), label);
                if (hit != null) return hit;
            }
        return null;
    }
}
