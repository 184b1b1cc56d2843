/*
 * Dialog button listener that submits the current quiz through MainActivity.submitQuiz, whichever
 * button was pressed and whatever the dialog.
 */
package app.learner.ui;

import android.content.DialogInterface;

import org.weldevo.schoolos.learner.MainActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.submitQuiz();
    }
}
