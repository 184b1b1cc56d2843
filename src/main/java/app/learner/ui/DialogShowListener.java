package app.learner.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

/**
 * Attaches the positive-button handler only once the dialog is shown, because getButton returns
 * null before then.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final double weight;
    public final EditText noteInput;
    public final ActivityCallbacks owner;
    public final JSONObject payload;
    public final Ref.ObjectRef holder;

    public DialogShowListener(double total, Ref.ObjectRef holder, ActivityCallbacks callbacks, AlertDialog dialog, EditText amountInput, EditText emailInput, JSONObject request) {
        this.dialog = dialog;
        this.nameInput = amountInput;
        this.weight = total;
        this.noteInput = emailInput;
        this.owner = callbacks;
        this.payload = request;
        this.holder = holder;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // Setting a listener directly on the button replaces the default
        // dismiss, so the dialog stays open unless the new handler closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PaymentClickListener(this.weight, this.holder, this.owner, dialog, this.nameInput, this.noteInput, this.payload));
    }
}
