/*
 * Deferred homework navigation. Invoking it reopens a homework item from the same data, at the
 * stored index or at the item before or after it, depending on kind.
 */
package app.learner.ui;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NavigationTask implements Function0 {
    /**
     * 0 shows index itself, 1 shows index - 1, and any other value shows index + 1; with index 3,
     * kind 1 shows 2 and kind 2 shows 4.
     */
    public final int kind;
    public final JSONObject data;
    public final int index;
    public final ActivityCallbacks owner;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.showHomework(this.data, this.index);
                return Unit.INSTANCE;
            case 1:
                this.owner.showHomework(this.data, this.index - 1);
                return Unit.INSTANCE;
            default:
                this.owner.showHomework(this.data, this.index + 1);
                return Unit.INSTANCE;
        }
    }

    public NavigationTask(ActivityCallbacks owner, JSONObject data, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.index = index;
    }
}
