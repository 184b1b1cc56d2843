package app.learner.ui;

import org.json.JSONObject;

/**
 * kind 0 reloads the current homework, kind 1 the previous one, and any other kind the next. The
 * index is not bounded here, so kind 1 at index 0 passes -1.
 */
public final class NavigationTask implements I0.a_2 {
    public final int kind;
    public final JSONObject data;
    public final int index;
    public final ParentPortalScreens owner;

    @Override // I0.a_2
    public final Object b() {
        switch (this.kind) {
            case 0:
                this.owner.showHomework(this.data, this.index);
                return z0.i_2.a;
            case 1:
                this.owner.showHomework(this.data, this.index - 1);
                return z0.i_2.a;
            default:
                this.owner.showHomework(this.data, this.index + 1);
                return z0.i_2.a;
        }
    }

    public NavigationTask(ParentPortalScreens parentPortalScreens, JSONObject jSONObject, int i, int i2) {
        this.kind = i2;
        this.owner = parentPortalScreens;
        this.data = jSONObject;
        this.index = i;
    }
}
