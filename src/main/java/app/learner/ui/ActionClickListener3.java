/*
 * Routes one click to one of four behaviours chosen by kind, with target and payload cast to the
 * types that behaviour expects. Kind 0 runs a task on the learner access screen unless a request
 * is in flight. Kinds 1 and 2 act on the main screen only while it shows no progress. Any other
 * kind toggles whether a password field shows its text. Any throwable, checked or not, leaves
 * onClick unchanged through rethrow.
 */
package app.learner.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * Selects the branch in onClick and also fixes the runtime types of target and payload, so a
     * mismatched pair fails with ClassCastException on click rather than at construction.
     */
    public final int kind;
    public final KeyEvent.Callback target;
    public final Object payload;

    public ActionClickListener3(KeyEvent.Callback callback, Object payload, int kind) {
        this.kind = kind;
        this.target = callback;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            switch (this.kind) {
                case 0: {
                    LearnerAccessActivity learnerAccessActivity = (LearnerAccessActivity) this.target;
                    Function0 task = (Function0) this.payload;
                    // Taps made while a request is in flight are dropped without any feedback,
                    // unlike kind 2, which shows a status message.
                    if (!learnerAccessActivity.requestInFlight) {
                        task.invoke();
                        return;
                    }
                    return;
                }
                case 1: {
                    MainActivity mainActivity = (MainActivity) this.target;
                    JSONObject conversation = (JSONObject) this.payload;
                    if (!mainActivity.hasProgress()) {
                        // getString makes peerId required and throws if it is absent, while name,
                        // role and active flag fall back to empty strings and false.
                        JSONObject peer = new JSONObject().put("id", conversation.getString("peerId")).put("fullName", conversation.optString("peerName")).put("role", conversation.optString("peerRole")).put("isActive", conversation.optBoolean("peerActive"));
                        Intrinsics.checkNotNullExpressionValue(peer, "put(...)");
                        mainActivity.openChat(peer, null);
                        return;
                    }
                    return;
                }
                case 2: {
                    MainActivity mainActivity = (MainActivity) this.target;
                    Function0 task = (Function0) this.payload;
                    if (mainActivity.hasProgress()) {
                        mainActivity.showStatus("Please wait for the current request.");
                        return;
                    } else {
                        task.invoke();
                        return;
                    }
                }
                default: {
                    ImageButton imageButton = (ImageButton) this.target;
                    EditText passwordField = (EditText) this.payload;
                    // The selected state means the password is visible: selecting clears the
                    // transformation so plain text shows, and deselecting restores masking.
                    imageButton.setSelected(!imageButton.isSelected());
                    passwordField.setTransformationMethod(!imageButton.isSelected() ? PasswordTransformationMethod.getInstance() : null);
                    // Puts the cursor back at the end of the text after the transformation
                    // changes, so typing continues after the last character.
                    passwordField.setSelection(passwordField.getText().length());
                    imageButton.setContentDescription(imageButton.isSelected() ? "Hide password" : "Show password");
                    imageButton.setImageResource(imageButton.isSelected() ? R.drawable.ic_password_hide : R.drawable.ic_password_show);
                    return;
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast checks nothing and the original throwable
        // propagates unwrapped; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
