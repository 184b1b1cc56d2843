/*
 * Checks the payment dialog's amount and receipt email when the pay button is clicked. Once both
 * pass, it dismisses the dialog and hands the fee, amount, email and channel reference to the
 * loader, and ActionResultHandler kind 4 receives the outcome. The channel travels as the shared
 * Ref.ObjectRef itself, not as its current value. On any failure the dialog stays open and an
 * error is set on the field at fault.
 */
package app.learner.ui;

import android.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class PaymentClickListener implements View.OnClickListener {
    public final EditText amountInput;
    public final double total;
    public final EditText email;
    public final AlertDialog dialog;
    public final ActivityCallbacks callbacks;
    public final JSONObject fee;
    public final Ref.ObjectRef channel;

    public PaymentClickListener(double total, Ref.ObjectRef channel, ActivityCallbacks callbacks, AlertDialog dialog,
            EditText amountInput, EditText email, JSONObject fee) {
        this.amountInput = amountInput;
        this.total = total;
        this.email = email;
        this.dialog = dialog;
        this.callbacks = callbacks;
        this.fee = fee;
        this.channel = channel;
    }

    @Override
    public final void onClick(View view) {
        EditText amountInput = this.amountInput;
        String text = amountInput.getText().toString();
        Intrinsics.checkNotNullParameter(text, "<this>");
        // Text that fails to parse leaves amount null, which leads to the amount error at the end.
        Double amount = StringsKt.toDoubleOrNull(text);
        // The amount must be finite and lie between 1 and total inclusive; the abs test rejects
        // infinities and NaN. With a total of 500, 0.5 and 600 fail, while 1 and 500 pass. The raw
        // text must also match the pattern, so 12.345 and 1e3 are rejected.
        if (amount != null && Math.abs(amount.doubleValue()) <= Double.MAX_VALUE && !(amount < 1.0) && !(amount > total)) {
            Pattern pattern = Pattern.compile("[0-9]+(\\.[0-9]{1,2})?");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            String input = amountInput.getText().toString();
            Intrinsics.checkNotNullParameter(input, "input");
            if (pattern.matcher(input).matches()) {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                EditText email = this.email;
                // A bad email keeps the dialog open and marks only the email field. The amount
                // error is not set on this path.
                if (!emailPattern.matcher(email.getText().toString()).matches()) {
                    email.setError("Enter a valid receipt email");
                    return;
                }
                // The dialog is closed before the payment starts loading.
                this.dialog.dismiss();
                ActivityCallbacks callbacks = this.callbacks;
                callbacks.getLoader().load(new ActionRunnable(callbacks, fee, amount, email, channel),
                        new ActionResultHandler(callbacks, 4));
                return;
            }
        }
        amountInput.setError("Enter an amount within the balance, with up to two decimals");
    }
}
