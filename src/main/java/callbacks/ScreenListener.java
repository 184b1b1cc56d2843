package callbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.weldevo.schoolos.learner.MainActivity;

import loading.DataLoader;

/** Runs the parent portal's loads through MainActivity.runAsync. */
public final class ScreenListener implements DataLoader {
    public final int kind;
    public final MainActivity activity;

    public ScreenListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void load(Function0 task, Function1 callback) {
        activity.runAsync(task, callback);
    }
}
