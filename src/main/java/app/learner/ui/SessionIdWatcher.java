/*
 * Saves a draft on every edit of a field. Each change replaces the shared holder's element, then
 * calls MainActivity.saveDraft with the holder, field, key and activity. Because the holder is a
 * Ref.ObjectRef, saveDraft and any other code sharing that ref see the new value.
 */
package app.learner.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.UUID;

import kotlin.jvm.internal.Ref;

import org.weldevo.schoolos.learner.MainActivity;

public final class SessionIdWatcher implements TextWatcher {

    public final Ref.ObjectRef holder;
    public final MainActivity activity;
    public final String key;
    public final EditText field;

    public SessionIdWatcher(Ref.ObjectRef holder, EditText field, String key, MainActivity activity) {
        this.holder = holder;
        this.activity = activity;
        this.key = key;
        this.field = field;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // holder.element gets a fresh UUID on every change, before the draft is saved.
        this.holder.element = UUID.randomUUID().toString();
        MainActivity.saveDraft(this.holder, this.field, this.key, this.activity);
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
