/*
 * Routes each text change in a field to one of two handlers, picked by kind. Kind 0 stores the
 * text as the chat search on a MainActivity target and redraws the conversations. Any other kind
 * passes the text to a TextInputHandler target. Only onTextChanged does any work; the before and
 * after callbacks are empty.
 */
package app.learner.ui;

import android.text.Editable;
import android.text.TextWatcher;

import org.weldevo.schoolos.learner.MainActivity;

public final class InputWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public InputWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void afterEdit(Editable editable) {
    }

    private final void afterEditAux(Editable s) {
    }

    private final void beforeEdit(CharSequence s, int start, int count, int after) {
    }

    private final void beforeEditAux(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // chatSearch is updated before renderConversations runs, so the redraw sees the
                // new text.
                activity.chatSearch = String.valueOf(text);
                activity.renderConversations();
                break;
            default:
                TextInputHandler textInputHandler = (TextInputHandler) target;
                textInputHandler.invoke(String.valueOf(text));
        }
    }
}
