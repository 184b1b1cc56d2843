/*
 * Click handler that hides the soft keyboard and scrolls the given layout so its top part is on
 * screen.
 */
package app.learner.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import org.weldevo.schoolos.learner.MainActivity

internal class KeyboardDismissListener(
    private val activity: MainActivity,
    private val button: Button,
    private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Dismiss the keyboard and bring the top of the layout into view.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(button.windowToken, 0)
        // The rectangle's height is capped at 200 dp, so a tall layout shows only its top 200 dp;
        // passing true scrolls at once, without animation.
        layout.requestRectangleOnScreen(Rect(0, 0, layout.width, Math.min(layout.height, activity.dp(200))), true)
    }
}
