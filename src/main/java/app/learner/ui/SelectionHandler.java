/*
 * Stores a picked label into a shared Kotlin ObjectRef. Mode 0 turns a payment choice into a
 * channel code; any other mode stores the label unchanged.
 */
package app.learner.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SelectionHandler implements Function1 {
    public final int mode;
    public final Ref.ObjectRef form;

    public SelectionHandler(Ref.ObjectRef form, int mode) {
        this.mode = mode;
        this.form = form;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        String label = (String) value;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(label, "it");
                // Only the exact, case-sensitive "Card" gives "card"; "card" or any other label
                // gives "mpesa".
                String channel = label.equals("Card") ? "card" : "mpesa";
                this.form.element = channel;
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(label, "it");
                this.form.element = label;
                return Unit.INSTANCE;
        }
    }
}
