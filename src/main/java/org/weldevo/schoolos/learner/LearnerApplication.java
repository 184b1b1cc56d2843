/*
 * Runs at process start, first wiping leftover owner-session data: the "secure_owner_session"
 * preferences, the "portal" preference and the "schoolos_owner_session" keystore entry. Keystore
 * failures are ignored. If a Firebase config is saved in preferences, it then starts Firebase
 * (when none has started yet) and turns messaging auto-init on or off.
 */
package org.weldevo.schoolos.learner;

import app.learner.LearnerStore;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyStore;

import org.json.JSONObject;

public final class LearnerApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // apply writes in the background, so onCreate does not block on disk.
        getSharedPreferences("secure_owner_session", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("preferences", MODE_PRIVATE).edit().remove("portal").apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded with a null parameter before its aliases can be
            // read.
            keyStore.load(null);
            if (keyStore.containsAlias("schoolos_owner_session"))
                keyStore.deleteEntry("schoolos_owner_session");
        } catch (Exception ignored) {
        }
        SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        String json = prefs.getString("firebase", null);
        // Firebase starts only from a config saved in preferences. Any parse error or missing key
        // (appId, apiKey) silently skips push setup.
        if (json != null)
            try {
                JSONObject cfg = new JSONObject(json);
                // Initializing only when no app exists avoids creating a second default
                // FirebaseApp.
                if (FirebaseApp.getApps(this).isEmpty()) {
                    String appId = cfg.getString("appId");
                    // An empty appId or apiKey throws, and the catch below skips push setup.
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.");
                    String apiKey = cfg.getString("apiKey");
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
                    // projectId and messagingSenderId are optional and passed as null when absent.
                    String projectId = cfg.optString("projectId", null);
                    String senderId = cfg.optString("messagingSenderId", null);
                    FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId(appId).setApiKey(apiKey).setGcmSenderId(senderId).setProjectId(projectId).build());
                }
                // The flag passed to setAutoInitEnabled is true only when push is enabled and a learner profile is
                // stored.
                FirebaseMessaging.getInstance().setAutoInitEnabled(prefs.getBoolean("push", false) && new LearnerStore(this, false).profile() != null);
            } catch (Exception ignored) {
            }
    }
}
