/*
 * Receives push messages and shows a notification, and hands a new messaging token to the API.
 * Both paths do nothing unless the "push" preference is on, and messages also need a stored
 * learner profile. The notification never shows message content: it uses fixed text and opens
 * MainActivity with openMessages set.
 */
package org.weldevo.schoolos.learner;

import app.learner.LearnerStore;

import app.learner.ui.ApiClient;
import app.learner.ui.TaskRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public final class SchoolMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        if (new LearnerStore(this, false).profile() == null || !getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("push", false))
            return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same id does nothing, so calling it for
        // every message is harmless.
        manager.createNotificationChannel(new NotificationChannel("school_updates", "School updates", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(this, MainActivity.class).putExtra("openMessages", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, and
        // FLAG_IMMUTABLE keeps other apps from changing it.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE hides the content on a secure lock screen.
        Notification notification = new Notification.Builder(this, "school_updates").setSmallIcon(R.drawable.ic_notification).setContentTitle("ScholarOs").setContentText("You have a new school update. Open the app to view it.").setAutoCancel(true).setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE).build();

        // The data map leaves out the reserved keys (google.*, gcm.*, from, message_type, collapse_key).
        String notificationId = new HashMap<>(message.getData()).get("notificationId");
        // The same notificationId gives the same id, so a repeat replaces the earlier
        // notification. Every message without an id uses 1 and replaces the previous such one.
        int id = notificationId == null ? 1 : notificationId.hashCode();
        manager.notify(id, notification);
    }

    @Override
    public final void onNewToken(String token) {
        // The new token is uploaded only when push is enabled and the client has a session; the
        // upload runs on its own thread.
        if (getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("push", false)) {
            ApiClient api = new ApiClient(new LearnerStore(this, false));
            if (api.session != null)
                new Thread(new TaskRunnable(1, api, token)).start();
        }
    }
}
