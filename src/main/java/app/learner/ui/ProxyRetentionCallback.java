/*
 * Handles the outcome of a notification registration task. A failure shows a status message on the
 * activity, but only when proxyRetention is true. A success stores the proxyRetention flag under
 * proxy_retention in the app's shared preferences.
 */
package app.learner.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.core.SharedHelpers;

import org.weldevo.schoolos.learner.MainActivity;

public final class ProxyRetentionCallback implements OnFailureListener, OnSuccessListener {
    public final Context context;
    public final boolean proxyRetention;

    public ProxyRetentionCallback(Context context, boolean proxyRetention) {
        this.context = context;
        this.proxyRetention = proxyRetention;
    }
    public ProxyRetentionCallback(MainActivity activity, boolean proxyRetention) {
        this.proxyRetention = proxyRetention;
        this.context = activity;
    }

    @Override
    public void onFailure(Exception exception) {
        // onFailure casts the context to MainActivity, so the context must be a MainActivity. Any
        // other context throws ClassCastException here.
        MainActivity mainActivity = (MainActivity) context;
        if (proxyRetention) {
            mainActivity.showStatus("Could not register notifications. Check your connection and try again.");
        }
    }

    @Override
    public void onSuccess(Object success) {
        SharedPreferences.Editor edit = SharedHelpers.preferences(context).edit();
        edit.putBoolean("proxy_retention", proxyRetention);
        edit.apply();
    }
}
