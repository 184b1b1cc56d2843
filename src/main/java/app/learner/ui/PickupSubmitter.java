/*
 * Validates and submits a pickup form in two steps using one class. A type 0 instance checks that
 * the collector and relationship fields are filled, then hands a type 1 copy to the screen's
 * loader. The type 1 instance posts studentId, collectorName and relationship to the pickups
 * endpoint and returns the response. Which constructor is used decides the type.
 */
package app.learner.ui;

import android.widget.EditText;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class PickupSubmitter implements Function0 {
    public final int type;
    public final ActivityCallbacks screen;
    public final Ref.ObjectRef studentRef;
    public final EditText collectorField;
    public final EditText relationshipField;

    /**
     * Builds the type 1 instance, which sends the POST.
     */
    public PickupSubmitter(ActivityCallbacks screen, Ref.ObjectRef studentRef, EditText collectorField, EditText relationshipField) {
        this.type = 1;
        this.screen = screen;
        this.studentRef = studentRef;
        this.collectorField = collectorField;
        this.relationshipField = relationshipField;
    }

    /**
     * Takes the same field types as the other constructor in a different order; this order gives
     * type 0, the validate-and-queue step.
     */
    public PickupSubmitter(EditText collectorField, EditText relationshipField, ActivityCallbacks screen, Ref.ObjectRef studentRef) {
        this.type = 0;
        this.collectorField = collectorField;
        this.relationshipField = relationshipField;
        this.screen = screen;
        this.studentRef = studentRef;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.type) {
                case 0:
                    EditText collector = this.collectorField;
                    EditText relationship = this.relationshipField;
                    if (StringsKt.isBlank(collector.getText()) || StringsKt.isBlank(relationship.getText())) {
                        // The error is set on the collector field even when only the relationship
                        // is blank.
                        collector.setError("Enter the collector and relationship");
                        return Unit.INSTANCE;
                    }
                    ActivityCallbacks callbacks = this.screen;
                    // The actual POST runs through the loader as a type 1 instance. Failures go to
                    // ActionResultHandler with kind 3.
                    callbacks.getLoader().load(new PickupSubmitter(callbacks, this.studentRef, collector, relationship), new ActionResultHandler(callbacks, 3));
                    return Unit.INSTANCE;
                default:
                    // studentRef.element is read when this runs, so the student current at load
                    // time is sent, not the one at construction.
                    return this.screen.api.request("/school-life/pickups", "POST", new JSONObject().put("studentId", this.studentRef.element).put("collectorName", this.collectorField.getText().toString()).put("relationship", this.relationshipField.getText().toString()));
            }
        } catch (Throwable throwable) {
            // Checked exceptions, such as JSONException from put, leave invoke unchecked.
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
