/*
 * Wires the payment dialog's positive button once the dialog is shown, because an AlertDialog's
 * buttons do not exist before show. It hands the amount due, the shared channel holder, both
 * inputs and the fee record to a PaymentClickListener, which then handles the press.
 */
package app.learner.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText amountInput;
    public final double amountDue;
    public final EditText emailInput;
    public final ActivityCallbacks screens;
    public final JSONObject fee;
    /**
     * A holder shared by reference with the click listener, so a value placed in it after the
     * dialog opens is still seen at payment time.
     */
    public final Ref.ObjectRef channel;

    public DialogShowListener(double amountDue, Ref.ObjectRef channel, ActivityCallbacks screens, AlertDialog dialog, EditText amountInput, EditText emailInput, JSONObject fee) {
        this.dialog = dialog;
        this.amountInput = amountInput;
        this.amountDue = amountDue;
        this.emailInput = emailInput;
        this.screens = screens;
        this.fee = fee;
        this.channel = channel;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // Setting a listener directly on the button replaces the default
        // dismiss, so the dialog stays open unless the new handler closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PaymentClickListener(this.amountDue, this.channel, this.screens, dialog, this.amountInput, this.emailInput, this.fee));
    }
}
