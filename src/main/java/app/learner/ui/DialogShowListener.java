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

    public DialogShowListener(double d, Ref.ObjectRef holder, ActivityCallbacks parentPortalScreens, AlertDialog alertDialog, EditText editText, EditText editText2, JSONObject jSONObject) {
        this.dialog = alertDialog;
        this.nameInput = editText;
        this.weight = d;
        this.noteInput = editText2;
        this.owner = parentPortalScreens;
        this.payload = jSONObject;
        this.holder = holder;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        // Setting a listener directly on the button replaces the default
        // dismiss, so the dialog stays open unless the new handler closes it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PaymentClickListener(this.weight, this.holder, this.owner, alertDialog, this.nameInput, this.noteInput, this.payload));
    }
}
