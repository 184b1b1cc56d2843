package app.learner.ui;

import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.MainActivity;

public final class UpdateNotifier implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public UpdateNotifier(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                // Debounces update signals. Any pending poll is cancelled before a new one is
                // scheduled, so a burst of signals triggers one refresh 1500 ms after the last
                // signal.
                UpdateNotifier updateNotifier = mainActivity.pollRunnable;
                Handler handler = mainActivity.mainHandler;
                if (updateNotifier != null) {
                    handler.removeCallbacks(updateNotifier);
                }
                UpdateNotifier updateNotifier2 = new UpdateNotifier(mainActivity, 3);
                handler.postDelayed(updateNotifier2, 1500L);
                mainActivity.pollRunnable = updateNotifier2;
                return;
            case 1:
                // During a quiz attempt no message is shown. The conversations message is used
                // only on the Chats tab outside an open chat.
                if (!Intrinsics.areEqual(mainActivity.selectedTab, "Chats") || mainActivity.quizAttempt != null || Intrinsics.areEqual(mainActivity.screen, "chat")) {
                    if (mainActivity.quizAttempt != null) {
                        return;
                    }
                    mainActivity.showStatus("You have a new school update.");
                    return;
                }
                mainActivity.showStatus("Your conversations have an update.");
                return;
            case 2:
                String message = "Your school records changed. Tap Refresh progress to update.";
                // Shown only on the Home tab. Parents get wording that points to school access.
                if (Intrinsics.areEqual(mainActivity.selectedTab, "Home")) {
                    if (mainActivity.isParent()) {
                        message = "Your school records changed. Refresh school access to update.";
                    }
                    mainActivity.showStatus(message);
                }
                return;
            default:
                // The delayed refresh does nothing while other work is in progress, while the
                // activity is paused, or during a quiz. Screens not listed below are left alone.
                if (mainActivity.hasProgress() || !mainActivity.resumed || mainActivity.quizAttempt != null) {
                    return;
                }
                if (Intrinsics.areEqual(mainActivity.screen, "chat")) {
                    mainActivity.sendChatDraft(null);
                    return;
                } else if (Intrinsics.areEqual(mainActivity.screen, "chat-list") && StringsKt.isBlank(mainActivity.chatSearch)) {
                    mainActivity.showChats();
                    return;
                } else if (Intrinsics.areEqual(mainActivity.screen, "message-list")) {
                    mainActivity.showStatus("New school notices are available. Refresh to view them.");
                    return;
                } else if (StringsKt.startsWith(mainActivity.screen, "parent-", false)) {
                    mainActivity.showStatus("Your school records changed. Refresh school access to update.");
                    return;
                } else if (Intrinsics.areEqual(mainActivity.screen, "home")) {
                    mainActivity.showStatus("Your school records changed. Tap Refresh progress to update.");
                    return;
                } else {
                    return;
                }
        }
    }
}
