/*
 * Listener for a compound button that records one answer choice. When its button becomes checked,
 * it stores the option under the question key in the activity's shared answers object. It then
 * starts an auto-save that reports into the given feedback view.
 */
package app.learner.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONException;

public final class AnswerSelectListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final TextView feedback;
    public final String key;
    public final String option;

    public AnswerSelectListener(MainActivity activity, String key, String option, TextView feedback) {
        this.activity = activity;
        this.key = key;
        this.option = option;
        this.feedback = feedback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        try {
            // Unchecking is ignored. A later checked option for the same key replaces the earlier
            // value, because put overwrites, so the last checked option wins.
            if (isChecked) {
                this.activity.answers.put(this.key, this.option);
                this.activity.autoSaveAnswers(this.feedback);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
