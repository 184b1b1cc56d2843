/*
 * Runnable whose kind chooses one of four main-thread actions on the activity. Kind 0 debounces
 * polling: it cancels any pending poll, schedules a fresh kind 3 runnable 1.5 seconds later and
 * records it in pollRunnable so the next kind 0 can cancel it. Kinds 1 and 2 show update messages
 * that suit the current tab, and the scheduled poll reloads or notifies according to the current
 * screen.
 */
package app.learner.ui;

import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.MainActivity;

public final class UpdateNotifier implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public UpdateNotifier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            // Example: triggers at 0 ms and 1000 ms cancel the first poll, so one poll runs at
            // 2500 ms.
            case 0:
                UpdateNotifier pendingPoll = activity.pollRunnable;
                Handler handler = activity.mainHandler;
                if (pendingPoll != null) {
                    handler.removeCallbacks(pendingPoll);
                }
                UpdateNotifier poll = new UpdateNotifier(activity, 3);
                handler.postDelayed(poll, 1500L);
                activity.pollRunnable = poll;
                return;
            case 1:
                // On the Chats tab, outside an open chat and with no quiz, the chat message shows;
                // during a quiz nothing shows; otherwise the generic message shows.
                if (!Intrinsics.areEqual(activity.selectedTab, "Chats") || activity.quizAttempt != null || Intrinsics.areEqual(activity.screen, "chat")) {
                    if (activity.quizAttempt != null) {
                        return;
                    }
                    activity.showStatus("You have a new school update.");
                    return;
                }
                activity.showStatus("Your conversations have an update.");
                return;
            case 2:
                String message = "Your school records changed. Tap Refresh progress to update.";
                // Outside the Home tab nothing shows, and parents get wording about school access.
                if (Intrinsics.areEqual(activity.selectedTab, "Home")) {
                    if (activity.isParent()) {
                        message = "Your school records changed. Refresh school access to update.";
                    }
                    activity.showStatus(message);
                }
                return;
            default:
                // Skipped while progress runs, while the activity is not resumed, or during a
                // quiz.
                if (activity.hasProgress() || !activity.resumed || activity.quizAttempt != null) {
                    return;
                }
                if (Intrinsics.areEqual(activity.screen, "chat")) {
                    activity.loadChatMessages(null);
                    return;
                } else if (Intrinsics.areEqual(activity.screen, "chat-list") && StringsKt.isBlank(activity.chatSearch)) {
                    activity.showChats();
                    return;
                } else if (Intrinsics.areEqual(activity.screen, "message-list")) {
                    activity.showStatus("New school notices are available. Refresh to view them.");
                    return;
                } else if (StringsKt.startsWith(activity.screen, "parent-", false)) {
                    activity.showStatus("Your school records changed. Refresh school access to update.");
                    return;
                } else if (Intrinsics.areEqual(activity.screen, "home")) {
                    activity.showStatus("Your school records changed. Tap Refresh progress to update.");
                    return;
                } else {
                    return;
                }
        }
    }
}
