package app.learner.ui;

import I0.Function1;
import J0.Intrinsics;
import z0.Unit;

public final class SelectionHandler implements Function1 {
    public final int mode;
    public final J0.o_2 form;

    public SelectionHandler(J0.o_2 form, int mode) {
        this.mode = mode;
        this.form = form;
    }

    @Override // I0.Function1
    public final Object invoke(Object obj) {
        String str = (String) obj;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(str, "it");
                // Only the exact label "Card" maps to "card". Every other value, including
                // unexpected labels, becomes "mpesa".
                String channel = str.equals("Card") ? "card" : "mpesa";
                this.form.b = channel;
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(str, "it");
                // Any other mode stores the selected label unchanged.
                this.form.b = str;
                return Unit.INSTANCE;
        }
    }
}
