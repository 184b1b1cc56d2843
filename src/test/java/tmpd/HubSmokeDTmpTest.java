package tmpd;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.weldevo.schoolos.learner.MainActivity;
import schoolservice.SchoolService;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

// TEMPORARY smoke test by helper D; delete before commit.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HubSmokeDTmpTest {
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    static List<String> settle(MainActivity a) throws Exception {
        for (int i = 0; i < 60; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); if (!a.hasProgress() && i > 5) break; }
        List<String> out = new ArrayList<>(); texts(a.getWindow().getDecorView(), out); return out;
    }
    static void click(MainActivity a, String desc) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) a.getWindow().getDecorView().findViewsWithText(found, desc, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isClickable());
        if (found.isEmpty()) throw new AssertionError("no view " + desc);
        found.get(found.size() - 1).performClick();
    }
    static EditText find(MainActivity a, String hint) {
        ArrayList<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        throw new AssertionError("no field " + hint);
    }
    static void collect(View v, List<View> out) { out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out); }

    @Test
    public void learnerJobs() throws Exception {
        AndroidKeyStoreProvider.install();
        SchoolService.shared().reset();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("emailLogin", true)).setup();
        MainActivity a = c.get();
        System.out.println("LOGIN " + settle(a));
        click(a, "Sign in"); System.out.println("BLANK " + settle(a));
        find(a, "School code").setText("greenhill");
        find(a, "Email").setText("grace.otieno@greenhill.example");
        find(a, "Password").setText("Grace-Parent-2026");
        click(a, "Sign in"); System.out.println("WRONGROLE " + settle(a));
        find(a, "Email").setText("amani.otieno@greenhill.example");
        find(a, "Password").setText("wrong-password-x");
        click(a, "Sign in"); System.out.println("WRONGPW " + settle(a));
        find(a, "Password").setText("Amani-Learner-2026");
        click(a, "Show password");
        click(a, "Sign in"); System.out.println("HOME " + settle(a));
        click(a, "Account"); System.out.println("ACCOUNT " + settle(a) + " screen=" + a.screen);
        click(a, "Privacy"); Intent web = shadowOf(a).getNextStartedActivity(); System.out.println("WEB " + web);
        click(a, "Turn on school notifications"); System.out.println("PUSHON " + settle(a));
        click(a, "Change password"); System.out.println("PW " + settle(a) + " screen=" + a.screen);
        a.handleBack(); System.out.println("BACK1 " + a.screen);
        a.handleBack(); System.out.println("BACK2 " + a.screen + " tab=" + a.selectedTab);
        click(a, "Chats"); System.out.println("CHATS " + settle(a));
        a.onActionClick();
        c.pause(); System.out.println("PAUSED live=" + a.liveRunning); c.resume(); System.out.println("RESUMED live=" + a.liveRunning);
        // restart: saved session
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("RESTART " + settle(b) + " screen=" + b.screen);
        click(b, "Account"); settle(b); click(b, "Sign out"); System.out.println("SIGNOUT " + settle(b) + " screen=" + b.screen);
        b.handleBack(); System.out.println("WELCOME " + shadowOf(b).getNextStartedActivity());
        SchoolService.shared().reset();
    }

    @Test
    public void parentTabs() throws Exception {
        AndroidKeyStoreProvider.install();
        SchoolService.shared().reset();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("emailLogin", true).putExtra("parentLogin", true)).setup();
        MainActivity a = c.get();
        settle(a);
        find(a, "School code").setText("greenhill");
        find(a, "Email").setText("grace.otieno@greenhill.example");
        find(a, "Password").setText("Grace-Parent-2026");
        click(a, "Sign in"); System.out.println("PHOME " + settle(a) + " screen=" + a.screen);
        click(a, "Children"); System.out.println("PCHILDREN " + settle(a) + " screen=" + a.screen);
        click(a, "Fees"); System.out.println("PFEES " + settle(a) + " screen=" + a.screen);
        click(a, "Updates"); System.out.println("PUPDATES " + settle(a) + " screen=" + a.screen);
        a.parentScreens().showCalendar(); settle(a); a.handleBack(); System.out.println("PBACK " + a.screen + " tab=" + a.selectedTab);
        a.handleBack(); System.out.println("PBACK2 " + a.screen + " tab=" + a.selectedTab);
        c.newIntent(new Intent().putExtra("openMessages", true)); System.out.println("PNOTIF " + settle(a) + " screen=" + a.screen);
        ((java.util.List) SchoolService.shared().school().get("features")).remove("PARENT_PORTAL");
        a.showSession(); System.out.println("PBLOCKED " + settle(a) + " screen=" + a.screen);
        SchoolService.shared().reset();
    }
}
