/*
 * Rebuilds a staff list as the user types. Every text change calls MainActivity.showStaffList with
 * the six values captured at construction. The changed text itself is not passed on, and the
 * before and after callbacks do nothing.
 */
package app.learner.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

public final class SearchWatcher implements TextWatcher {

    public final LinearLayout container;
    public final List items;
    public final MainActivity activity;
    public final JSONObject detail;
    public final EditText input;
    public final JSONObject filter;

    public SearchWatcher(LinearLayout container, List items, MainActivity activity, JSONObject detail, EditText input, JSONObject filter) {
        this.container = container;
        this.items = items;
        this.activity = activity;
        this.detail = detail;
        this.input = input;
        this.filter = filter;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The same six values are passed on every keystroke, so the list is rebuilt once per
        // change with no debouncing.
        MainActivity.showStaffList(this.container, this.items, this.activity, this.detail, this.input, this.filter);
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
