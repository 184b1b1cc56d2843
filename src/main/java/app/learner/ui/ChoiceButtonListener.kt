/*
 * Handles a click in a group of choice buttons. When source allows it, the handler marks each
 * child whose text equals selected as chosen, restyles every child to match and then reports
 * selected through callback.
 */
package app.learner.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

internal class ChoiceButtonListener(
    private val source: () -> Boolean,
    private val container: LinearLayout,
    private val callback: (String) -> Unit,
    private val selected: String,
    private val style: AccessViewBuilder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // When source returns false, no button is restyled and callback is not called.
        if (!source()) {
            return
        }
        for (index in 0 until container.childCount) {
            // Every child of the container must be a Button, or the cast throws.
            val button = container.getChildAt(index) as Button
            // Buttons are matched by label, so two buttons with the same text would both be
            // selected.
            button.isSelected = button.text.toString() == selected
            button.setTextColor(if (button.isSelected) Color.WHITE else style.accentColor)
            button.background = RippleDrawable(ColorStateList.valueOf(Color.argb(51, 14, 100, 124)), style.roundedBackground(if (button.isSelected) style.accentColor else style.borderColor, 14), null)
        }
        callback(selected)
    }
}
