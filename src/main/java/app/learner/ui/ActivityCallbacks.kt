/*
 * Builds the parent-facing screens of the learner app from a shared view builder, API client,
 * screen host and data loader. Each show method first stores a callback in currentScreen and asks
 * the screen host for a fresh LinearLayout. It then adds any fixed controls and passes the loader
 * a pair of callbacks, the second of which is given that layout to fill. Mutable fields carry
 * state between screens and callbacks: the learner filter and updates tab chosen by the user, plus
 * the reference, retry step and bytes that onActivityResult reads when a picker or save screen
 * returns. The companion holds the fee renderer and the JSON and text helpers used by the cards.
 */
package app.learner.ui

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import loading.DataLoader
import org.json.JSONArray
import org.json.JSONObject
import org.weldevo.schoolos.learner.R
import screens.ScreenHost

class ActivityCallbacks(
    @JvmField val activity: Activity,
    @JvmField val ui: AccessViewBuilder,
    @JvmField val api: ApiClient,
    @JvmField val screenHost: ScreenHost,
    val loader: DataLoader,
    @JvmField val features: (String) -> Any?,
    @JvmField val flags: (String) -> Any?,
    @JvmField val capabilities: (JSONObject) -> Any?,
) {
    /**
     * Each show method replaces this before building its screen, so it always holds the callback
     * tied to the most recently shown screen.
     */
    var currentScreen: () -> Any? = ParentMenuListener(this, 0)
    /**
     * Blank means no learner is selected, and renderFees then shows fees and payments for every
     * learner; otherwise only rows whose studentId equals this value are shown.
     */
    @JvmField var studentFilter = ""
    /**
     * Passed as the selected choice to the Notices/Announcements row in showUpdates; the initial
     * value matches the first choice.
     */
    @JvmField var selectedTab = "Notices"
    /**
     * pendingRef and retryAction are read only when request 7202 returns in onActivityResult, so
     * both must be set before the document picker is launched.
     */
    @JvmField var pendingRef: String? = null
    @JvmField var retryAction: SubmissionLoader? = null
    /**
     * Held until request 7201 returns, then cleared whether or not the user chose a file.
     */
    @JvmField var imageBytes: ByteArray? = null

    /**
     * Used as the last item on the fee screen and on the updates screen when updates are disabled.
     */
    fun addRefreshButton(layout: LinearLayout) {
        ui.addListItem(
            layout,
            "Refresh school access",
            "Get the latest records and school settings",
            R.drawable.ic_refresh,
            ParentMenuListener(this, 14),
        )
    }

    fun showHome() {
        currentScreen = ParentMenuListener(this, 3)
        val layout = screenHost.showScreen("parent-children", "My children", "Children") as LinearLayout
        layout.addView(ui.text("Only the children linked to your school account appear here.", 14f))
        loader.load(ParentMenuListener(this, 4), DashboardSectionRenderer(this, layout, 1))
    }

    fun showHomeParent() {
        currentScreen = ParentMenuListener(this, 8)
        val user = api.session?.optJSONObject("user") ?: JSONObject()
        // The greeting uses the text before the first space of fullName, or the whole name if it
        // has no space. A missing session, a missing user or a blank name falls back to "parent".
        val firstName = user.optString("fullName").substringBefore(' ').ifBlank { "parent" }
        val layout = screenHost.showScreen("parent-home", "Hello, $firstName", "Home") as LinearLayout
        layout.addView(ui.text("Your family’s school day, in one place.", 14f))
        loader.load(ParentMenuListener(this, 9), DashboardSectionRenderer(this, layout, 3))
    }

    /**
     * When viewChild is false, the card shows only details and gets no link to the child's own
     * page.
     */
    fun addChildCard(layout: LinearLayout, child: JSONObject, viewChild: Boolean) {
        ui.addCard(layout, ui.surfaceColor).apply {
            // Class and stream on one line, leaving out whichever is blank.
            val classLine = listOf(child.optString("className"), child.optString("stream").cleanText())
                .filter { it.isNotBlank() }
            // With className "Grade 4" and a blank or "null" stream, the chip reads "Grade 4";
            // with both present they are joined by " · ".
            AccessViewBuilder.addInfoChip(ui, this, classLine.joinToString(" · "))
            addView(ui.text(child.learnerName(), 22f, true))
            addView(ui.text("Admission ${child.optString("admissionNumber")}", 13f))
            addView(
                ui.text(
                    child.optString("status").lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
                    12f,
                    color = ui.accentColor,
                ),
            )
            if (viewChild) {
                val learnerName = child.learnerName()
                ui.addListItem(this, "View $learnerName", "Attendance and published results", R.drawable.ic_person, PendingAction(this@ActivityCallbacks, child, 3))
            }
        }
    }

    fun showChild(studentId: String) {
        currentScreen = ApiRequest(this, studentId, 3)
        val layout = screenHost.showScreen("parent-child", "Child overview", "Children") as LinearLayout
        loader.load(ApiRequest(this, studentId, 4), SchoolDataCallback(this, layout, studentId, 2))
    }

    fun runTask(key: String, label: String) {
        loader.load(ApiRequest(this, key, 7), ApiResponseHandler(4, this, label))
    }

    fun addHeading(layout: LinearLayout, title: String) {
        layout.addView(ui.text(title, 20f, true).apply {
            setPadding(ui.dp(2), ui.dp(16), 0, ui.dp(10))
        })
    }

    fun addInfoCard(layout: LinearLayout, title: String, message: String) {
        ui.addCard(layout, ui.surfaceColor).apply {
            addView(ui.text(title, 18f, true))
            addView(ui.text(message, 14f))
        }
    }

    /**
     * JvmOverloads lets Java callers leave out value and numeric, matching the Kotlin defaults.
     */
    @JvmOverloads
    fun addEditText(layout: LinearLayout, label: String, value: String = "", numeric: Boolean = false): EditText {
        layout.addView(ui.text(label, 14f, true))
        return EditText(activity).apply {
            contentDescription = label
            hint = label
            setText(value)
            textSize = 16f
            setTextColor(ui.mutedColor)
            background = ui.roundedBackground(ui.surfaceColor, 7)
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
            // Decimal digits are allowed, but the signed flag is not set, so a minus sign cannot
            // be typed.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // The field is added straight after its label, so the label always sits directly above
            // it.
            layout.addView(this)
        }
    }

    fun showSubmission(learner: JSONObject, assignmentId: String) {
        currentScreen = SubmissionLoader(this, learner, assignmentId, 1)
        val layout = screenHost.showScreen("parent-assignment", "Homework details", "Children") as LinearLayout
        loader.load(SubmissionLoader(this, assignmentId, learner), ResponseHandler(layout, this, learner, assignmentId))
    }

    fun showFees() {
        currentScreen = ParentMenuListener(this, 1)
        val layout = screenHost.showScreen("parent-fees", "Family fees", "Fees") as LinearLayout
        // A null session gives a null reference, which becomes an empty string on the next line.
        // cleanText also drops a literal "null", so the status item appears only for a real
        // checkout reference.
        val checkoutRef = api.session?.optString("parentCheckoutRef")
        val pendingCheckout = (checkoutRef ?: "").cleanText()
        if (pendingCheckout.isNotBlank()) {
            ui.addListItem(layout, "Check payment status", "Verify your latest checkout with the school", R.drawable.ic_refresh, ApiRequest(this, pendingCheckout, 0))
        }
        loader.load(ParentMenuListener(this, 2), DashboardSectionRenderer(this, layout, 0))
    }

    fun showHomework(child: JSONObject, index: Int) {
        currentScreen = NavigationTask(this, child, index, 0)
        val layout = screenHost.showScreen("parent-homework", "${child.learnerName()} · homework", "Children") as LinearLayout
        loader.load(AssignmentsPageRequest(this, index), HomeworkPageCallback(this, layout, index, child))
    }

    fun showPickups() {
        currentScreen = ParentMenuListener(this, 16)
        val layout = screenHost.showScreen("parent-pickups", "Child collection", "Home") as LinearLayout
        loader.load(ParentMenuListener(this, 17), DashboardSectionRenderer(this, layout, 4))
    }

    fun showReport(studentId: String) {
        currentScreen = ApiRequest(this, studentId, 8)
        val layout = screenHost.showScreen("parent-report", "Learner report", "Children") as LinearLayout
        // The year field is prefilled with the current year from the device clock, and the user
        // can change it before asking for the report.
        val year = addEditText(layout, "Academic year", LocalDate.now().year.toString(), numeric = true)
        // The term is kept in a Ref.ObjectRef so that SelectionHandler can overwrite it.
        // ActionRunnable then reads the term chosen when the item is tapped, not the value at
        // build time.
        val term = Ref.ObjectRef<String>()
        term.element = "Term 1"
        AccessViewBuilder.addChoiceRow(ui, layout, listOf("Term 1", "Term 2", "Term 3"), term.element, SelectionHandler(term, 1))
        // This container is added before the list item, so report output appears between the term
        // row and the button.
        val result = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(result)
        ui.addListItem(layout, "View published report", "Only results approved by the school are included", R.drawable.ic_school, ActionRunnable(year, term, this, studentId, result))
    }

    fun showCalendar() {
        currentScreen = ParentMenuListener(this, 18)
        val layout = screenHost.showScreen("parent-calendar", "School calendar", "Home") as LinearLayout
        loader.load(ParentMenuListener(this, 19), DashboardSectionRenderer(this, layout, 5))
    }

    fun showUpdates() {
        currentScreen = ParentMenuListener(this, 5)
        val layout = screenHost.showScreen("parent-updates", "School updates", "Updates") as LinearLayout
        // features must return a Boolean for these keys, or the cast throws.
        if (features("MESSAGING") as Boolean) {
            ui.addListItem(layout, "Talk to school staff", "Private conversations with your school team", R.drawable.ic_chat, ParentMenuListener(this, 6))
        }
        // With email notifications off, the screen stops after a refresh button and never loads
        // notices. The "not enabled" card appears only if messaging is also off, so the screen is
        // never empty.
        if (!(features("EMAIL_NOTIFICATIONS") as Boolean)) {
            if (!(features("MESSAGING") as Boolean)) {
                addInfoCard(layout, "Updates are not enabled", "Your school chooses the sections shared with parents.")
            }
            addRefreshButton(layout)
            return
        }
        AccessViewBuilder.addChoiceRow(ui, layout, listOf("Notices", "Announcements"), selectedTab, ActionResultHandler(this, 0))
        loader.load(ParentMenuListener(this, 7), DashboardSectionRenderer(this, layout, 2))
    }

    /**
     * 7201: the create-document screen returned, so the downloaded bytes are written to the chosen
     * file. 7202: the document picker returned, so the file is uploaded to the pending submission
     * and the homework screen is shown again.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null Intent or an Intent without a data URI leaves uri null, and neither branch then
        // loads anything.
        val uri = data?.data
        if (requestCode == 7201) {
            // The bytes are taken and cleared before the result is checked, so a cancelled save
            // does not keep them for a later request.
            val bytes = imageBytes
            imageBytes = null
            if (resultCode == Activity.RESULT_OK && uri != null && bytes != null) {
                loader.load(BackgroundTask(this, uri, bytes, 5), ActionResultHandler(this, 5))
            }
        } else if (requestCode == 7202 && resultCode == Activity.RESULT_OK && uri != null) {
            // Request 7202 uses the pendingRef and retryAction current at return time; imageBytes
            // is not touched here.
            loader.load(BackgroundTask(this, pendingRef, uri, 6), ApiResponseHandler(3, this, retryAction))
        }
    }

    companion object {
        @JvmStatic
        fun renderFees(layout: LinearLayout, screen: ActivityCallbacks, data: JSONObject, students: ArrayList<JSONObject>) {
            // Existing views are removed first, so calling this again on the same layout replaces
            // the earlier cards instead of adding to them.
            layout.removeAllViews()
            // getJSONArray throws if "fees" or, further down, "payments" is missing, so data must
            // contain both arrays.
            val fees = toObjectList(data.getJSONArray("fees"))
            val palette = screen.ui
            // Only the selected learner's records, or all of them when no learner is selected.
            val visibleFees = fees.filter { fee ->
                screen.studentFilter.isBlank() || fee.optString("studentId") == screen.studentFilter
            }
            // A missing amount or amountPaid counts as 0 in these totals.
            val totalBilled = visibleFees.sumOf { it.optDouble("amount", 0.0) }
            val totalPaid = visibleFees.sumOf { it.optDouble("amountPaid", 0.0) }

            // The headline clamps the combined balance, so overpayment on one fee offsets others.
            // For example, fee A billed 5000 and paid 6000 plus fee B billed 3000 and paid 0 gives
            // 2000 here. The per-fee cards show balances of 0 and 3000.
            palette.addCard(layout, 0xFFE2EDF1.toInt()).apply {
                addView(palette.text("OUTSTANDING BALANCE", 11f, true, palette.accentColor))
                addView(
                    palette.text(
                        formatKes((totalBilled - totalPaid).coerceAtLeast(0.0)),
                        32f,
                        true,
                        palette.accentColor,
                    ),
                )
                addView(palette.text("Billed ${formatKes(totalBilled)} · Paid ${formatKes(totalPaid)}", 13f))
            }

            if (visibleFees.isEmpty()) screen.addInfoCard(layout, "No fees recorded", "Invoices appear after your school assigns them to your children.")
            visibleFees.forEach { fee ->
                palette.addCard(layout, palette.surfaceColor).apply {
                    // The learner is found by matching studentId against the students list; with
                    // no match, the chip text is empty.
                    val child = students.firstOrNull { it.optString("id") == fee.optString("studentId") }?.learnerName().orEmpty()
                    AccessViewBuilder.addInfoChip(palette, this, child)
                    addView(palette.text(fee.optString("description").ifBlank { fee.optString("feeType") }, 18f, true))
                    addView(palette.text("${fee.optString("term")} · ${fee.optString("status")}", 12f))
                    addView(
                        palette.text(
                            "Balance ${formatKes((fee.optDouble("amount") - fee.optDouble("amountPaid", 0.0)).coerceAtLeast(0.0))}",
                            21f,
                            true,
                            palette.accentColor,
                        ),
                    )
                    addView(palette.text("Billed ${formatKes(fee.optDouble("amount"))} · Paid ${formatKes(fee.optDouble("amountPaid", 0.0))}", 13f))
                    // The pay item appears only while amount exceeds amountPaid. A missing amount
                    // reads as NaN, which fails this comparison, so no pay item appears.
                    if (fee.optDouble("amount") > fee.optDouble("amountPaid", 0.0)) screen.ui.addListItem(this, "Pay ${fee.optString("description")}", "Secure M-Pesa or card checkout", R.drawable.ic_money, PendingAction(screen, fee, 4))
                    // The invoice download is offered only when invoiceId is neither blank nor the
                    // literal text "null".
                    fee.optString("invoiceId").cleanText().takeIf { it.isNotBlank() }?.let { invoiceId ->
                        screen.ui.addListItem(this, "Download invoice", "Save a PDF copy", R.drawable.ic_school, ApiRequest(screen, invoiceId, 2))
                    }
                    fee.optString("dueDate").cleanText().takeIf { it.isNotBlank() }?.let { addView(palette.text("Due ${it.formatDate()}", 13f)) }
                }
            }

            screen.addHeading(layout, "Payment history")
            // Payments use the same learner filter as the fees above, so the list and the balance
            // card always cover the same learners.
            val payments = toObjectList(data.getJSONArray("payments")).filter { payment ->
                screen.studentFilter.isBlank() || payment.optString("studentId") == screen.studentFilter
            }
            if (payments.isEmpty()) screen.addInfoCard(layout, "No payments recorded", "Confirmed payments will appear after your school records or verifies them.")
            payments.forEach { payment ->
                palette.addCard(layout, palette.surfaceColor).apply {
                    addView(palette.text(formatKes(payment.optDouble("amount")), 23f, true, palette.accentColor))
                    addView(
                        palette.text(
                            students.firstOrNull { it.optString("id") == payment.optString("studentId") }?.learnerName().orEmpty(),
                            15f,
                            true,
                        ),
                    )
                    addView(palette.text("Receipt ${payment.optString("receiptNumber")}", 14f))
                    addView(
                        palette.text(
                            "${payment.optString("method")} · ${payment.optString("status")} · ${payment.optString("receivedAt").formatDate()}",
                            12f,
                        ),
                    )
                    // A receipt download item is added for every payment, whatever its status.
                    palette.addListItem(this, "Download receipt ${payment.optString("receiptNumber")}", "Save a PDF receipt", R.drawable.ic_school, PendingAction(screen, payment, 5))
                    payment.optString("reference").cleanText().takeIf { it.isNotBlank() }?.let { addView(palette.text("Reference $it", 12f)) }
                }
            }
            screen.addRefreshButton(layout)
        }

        @JvmStatic
        fun formatKes(amount: Double): String =
            "KES " + NumberFormat.getNumberInstance(Locale("en", "KE")).apply {
                maximumFractionDigits = 2
            }.format(amount)

        @JvmStatic
        fun JSONObject.learnerName(): String =
            optJSONObject("account")
                ?.optString("fullName")
                ?.ifBlank { null }
                ?: optString("admissionNumber", "Learner")

        @JvmStatic
        fun String.cleanText(): String {
            val normalized = this
            return if (normalized == "null") "" else normalized
        }

        @JvmStatic
        fun String.formatDate(): String =
            try {
                LocalDate.parse(take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
            } catch (e: Exception) {
                cleanText()
            }

        @JvmStatic
        fun toObjectList(array: JSONArray?): ArrayList<JSONObject> =
            (0 until (array?.length() ?: 0)).mapTo(ArrayList()) { index -> array!!.getJSONObject(index) }
    }
}

/** AccessViewBuilder.text with its Kotlin defaults: the regular font and the muted colour. */
private fun AccessViewBuilder.text(value: String, size: Float, bold: Boolean = false, color: Int = mutedColor): TextView =
    text(value, size, bold, color)
