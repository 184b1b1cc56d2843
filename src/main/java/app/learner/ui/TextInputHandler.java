/*
 * Receives text from an input and stores it either as the activity's search text (kind 0) or as
 * its subject filter (any other kind), then redraws the given test list in the given layout.
 */
package app.learner.ui;

import android.widget.LinearLayout;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.weldevo.schoolos.learner.MainActivity;

public final class TextInputHandler implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final ArrayList items;

    public TextInputHandler(MainActivity activity, LinearLayout layout, ArrayList items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
        this.items = items;
    }

    @Override
    public final Object invoke(Object value) {
        // Each branch writes its activity field before calling showTestList, which takes no text
        // argument, so any filter value it uses must come from the activity.
        switch (this.kind) {
            case 0:
                String searchText = (String) value;
                Intrinsics.checkNotNullParameter(searchText, "it");
                MainActivity activity = this.activity;
                activity.searchText = searchText;
                MainActivity.showTestList(this.layout, this.items, activity);
                return Unit.INSTANCE;
            default:
                String subject = (String) value;
                Intrinsics.checkNotNullParameter(subject, "it");
                this.activity.subjectFilter = subject;
                MainActivity.showTestList(this.layout, this.items, this.activity);
                return Unit.INSTANCE;
        }
    }
}
