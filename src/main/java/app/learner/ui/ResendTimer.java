/*
 * Counts down in one-second ticks and writes the time left into countdownView. When time runs out,
 * it replaces that text and calls submitQuiz on the activity.
 */
package app.learner.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;

/**
 * Shows the remaining time once a second and submits the quiz when it runs out.
 */
public final class ResendTimer extends CountDownTimer {

    public final TextView countdownView;
    public final MainActivity activity;

    public ResendTimer(long millis, TextView countdownView, MainActivity activity) {
        super(millis, 1000); this.countdownView = countdownView; this.activity = activity;
    }

    @Override public final void onTick(long ms) {
        // Minutes and the leftover seconds are both floored. For 125400 ms left, the format gets 2
        // and 5.
        countdownView.setText(activity.getString(R.string.resend_in_format, ms / 60000, (ms / 1000) % 60));
    }

    @Override public final void onFinish() {
        countdownView.setText(R.string.submit_quiz_answers);
        activity.submitQuiz();
    }
}
