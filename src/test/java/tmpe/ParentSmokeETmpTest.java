package tmpe;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.weldevo.schoolos.learner.MainActivity;
import schoolservice.SchoolService;
import app.learner.ui.ActivityCallbacks;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

// TEMPORARY smoke test by helper E; delete before commit.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParentSmokeETmpTest {
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    static List<String> settle(MainActivity a) throws Exception {
        for (int i = 0; i < 60; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); if (!a.hasProgress() && i > 5) break; }
        List<String> out = new ArrayList<>(); texts(a.getWindow().getDecorView(), out); return out;
    }
    static void click(MainActivity a, String desc) {
        ArrayList<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) {
            CharSequence cd = v.getContentDescription();
            boolean hit = (cd != null && desc.contentEquals(cd)) || (v instanceof TextView && desc.contentEquals(((TextView) v).getText()));
            if (hit && v.isClickable()) { v.performClick(); return; }
        }
        throw new AssertionError("no view " + desc);
    }
    @Test
    public void parentJobs() throws Exception {
        AndroidKeyStoreProvider.install();
        SchoolService.shared();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("parentLogin", true)).setup().get();
        List<View> edits = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (Object) edits, "School code", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        System.out.println("LOGIN " + settle(a));
        ((EditText) find(a, "School code")).setText("greenhill");
        ((EditText) find(a, "Email")).setText("grace.otieno@greenhill.example");
        ((EditText) find(a, "Password")).setText("Grace-Parent-2026");
        click(a, "Sign in");
        System.out.println("HOME " + settle(a));
        ActivityCallbacks p = a.parentScreens();
        p.showHome(); System.out.println("CHILDREN " + settle(a));
        p.showChild("s-amani"); System.out.println("CHILD " + settle(a));
        click(a, "Homework for Amani Otieno"); System.out.println("HOMEWORK " + settle(a));
        p.showFees(); System.out.println("FEES " + settle(a));
        p.showReport("s-amani"); settle(a); click(a, "View published report"); System.out.println("REPORT " + settle(a));
        p.showPickups(); System.out.println("PICKUPS " + settle(a));
        p.showCalendar(); System.out.println("CAL " + settle(a));
        p.showUpdates(); System.out.println("UPDATES " + settle(a));
        click(a, "Announcements"); System.out.println("ANN " + settle(a));
        // homework submit + attach
        p.showChild("s-amani"); settle(a); click(a, "Homework for Amani Otieno"); settle(a);
        click(a, "My community essay"); System.out.println("ASSIGN " + settle(a));
        click(a, "Submit homework"); System.out.println("BLANK " + ((EditText) find(a, "Homework answer")).getError());
        ((EditText) find(a, "Homework answer")).setText("My essay text"); click(a, "Submit homework"); System.out.println("SUBMITTED " + settle(a));
        click(a, "Attach homework file");
        org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent; System.out.println("PICK " + pick);
        java.io.File f = java.io.File.createTempFile("hw", ".txt"); java.nio.file.Files.writeString(f.toPath(), "hello");
        android.content.ContentResolver cr = a.getContentResolver();
        android.net.Uri up = android.net.Uri.parse("content://tmpe/hw.txt");
        shadowOf(cr).registerInputStream(up, new java.io.ByteArrayInputStream("hello".getBytes()));
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("tmpe", new android.content.ContentProvider() {
            public boolean onCreate() { return true; }
            public android.database.Cursor query(android.net.Uri u, String[] pr, String s1, String[] s2, String s3) { android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_display_name"}); c.addRow(new Object[]{"answer.txt"}); return c; }
            public String getType(android.net.Uri u) { return "text/plain"; }
            public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
            public int delete(android.net.Uri u, String s1, String[] s2) { return 0; }
            public int update(android.net.Uri u, android.content.ContentValues v, String s1, String[] s2) { return 0; }
        });
        a.parentScreens().onActivityResult(7202, android.app.Activity.RESULT_OK, new Intent().setData(up));
        System.out.println("ATTACHED " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + settle(a));
        // document download
        p.showFees(); settle(a); click(a, "Download invoice"); settle(a);
        Intent create = sa.getNextStartedActivityForResult().intent; System.out.println("CREATE " + create + " " + create.getExtras());
        java.io.File out = java.io.File.createTempFile("inv", ".pdf");
        a.parentScreens().onActivityResult(7201, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
        settle(a); System.out.println("SAVED " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " bytes=" + out.length());
        // pay
        p.showFees(); settle(a); click(a, "Pay Term 3 tuition"); settle(a);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(-1).performClick(); settle(a);
        System.out.println("PAYSTART " + sa.getNextStartedActivity() + " " + settle(a));
        click(a, "Check payment status"); settle(a);
        System.out.println("STATUS " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing() + " " + shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // pickup
        p.showPickups(); settle(a);
        ((EditText) find(a, "Collector’s full name")).setText("John Doe"); ((EditText) find(a, "Relationship to learner")).setText("Uncle");
        click(a, "Generate pickup code"); settle(a);
        System.out.println("PICKUP " + shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " " + settle(a));
        click(a, "Cancel authorization"); System.out.println("CANCELLED " + settle(a));
    }
    static View find(MainActivity a, String hint) {
        ArrayList<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return v;
        throw new AssertionError("no field " + hint);
    }
    static void collect(View v, List<View> out) { out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out); }
}
