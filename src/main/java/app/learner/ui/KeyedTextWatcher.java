/*
 * Keeps one answer of a MainActivity in step with a text field. On each change it stores the text
 * under key in the activity's answers, then asks the activity to auto-save, passing the field's
 * view.
 */
package app.learner.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.weldevo.schoolos.learner.MainActivity;

public final class KeyedTextWatcher implements TextWatcher {

    public final MainActivity activity;
    public final String key;
    public final TextView view;

    public KeyedTextWatcher(MainActivity activity, String key, TextView view) {
        this.activity = activity;
        this.key = key;
        this.view = view;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            MainActivity mainActivity = this.activity;
            // The answer is stored before autoSaveAnswers runs, so the save sees the latest text.
            // An exception from either call is rethrown unchanged.
            mainActivity.answers.put(this.key, String.valueOf(s));
            mainActivity.autoSaveAnswers(this.view);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
