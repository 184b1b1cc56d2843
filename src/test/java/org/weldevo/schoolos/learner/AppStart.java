package org.weldevo.schoolos.learner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (see README): the school-service stand-in on 127.0.0.1, then the launcher
 * activity as Android opens it, on Robolectric, printing the texts of its first screen.
 */
public class AppStart extends AppTestSupport {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        System.out.println("School service stand-in: " + school.baseUrl());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity first = start(type, launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        System.out.println("Launcher: " + launcher.activityInfo.name);
        for (String text : texts(first)) System.out.println("  " + text);
    }
}
