package org.weldevo.schoolos.learner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    protected static void click(Activity activity, String label) {
        find(activity, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the visible field whose hint or description is the label. */
    protected static void type(Activity activity, String field, String text) {
        EditText input = field(activity.getWindow().getDecorView(), field);
        if (input == null) throw new AssertionError("no field " + field + " in " + texts(activity));
        input.setText(text);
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
