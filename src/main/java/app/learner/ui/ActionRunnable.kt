/*
 * Runs one of three actions, chosen by the constructor that built it: an email sign-in, a report
 * load for a year and term, or a request that starts a fee payment. Each constructor fixes kind
 * and spreads its arguments over the same five fields, and invoke casts them back for that kind.
 * Kinds 0 and 1 return Unit after handing work to an asynchronous runner or loader. The third kind
 * calls the API itself on the thread that invokes it and returns the result.
 */
package app.learner.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.weldevo.schoolos.learner.MainActivity
import org.json.JSONObject

/**
 * The fields mean different things for each kind; only the constructor shows which value sits
 * where.
 */
internal class ActionRunnable : () -> Any? {
    private val kind: Int
    private val input: EditText
    private val target: Any?
    private val data: Any?
    private val extra: Any?
    private val owner: Any?

    constructor(screens: ActivityCallbacks, fee: JSONObject, amount: Double?, emailField: EditText, channel: Ref.ObjectRef<String>) {
        kind = 2
        target = screens
        data = fee
        extra = amount
        input = emailField
        owner = channel
    }

    /**
     * Builds the report action (kind 1).
     */
    constructor(yearField: EditText, term: Ref.ObjectRef<String>, screens: ActivityCallbacks, ownerId: String, layout: LinearLayout) {
        kind = 1
        input = yearField
        target = term
        data = screens
        extra = ownerId
        owner = layout
    }

    /**
     * Builds the sign-in action (kind 0).
     */
    constructor(schoolCodeField: EditText, emailField: EditText, passwordField: EditText, activity: MainActivity, mfaField: EditText) {
        kind = 0
        input = schoolCodeField
        target = emailField
        data = passwordField
        extra = mfaField
        owner = activity
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val emailField = target as EditText
                val passwordField = data as EditText
                val activity = owner as MainActivity
                val mfaField = extra as EditText
                // Validate all required fields before showing the sign-in progress state.
                if (input.text.isBlank() || emailField.text.isBlank() || passwordField.text.isBlank()) {
                    activity.showStatus("Enter your school code, email and password.")
                    return Unit
                } else {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(passwordField.windowToken, 0)
                    activity.showStatus("Signing in…")
                    // Normalize the school code and email before sending them.
                    val schoolCode = input.text.toString().trim().lowercase(Locale.ROOT)
                    // The password is sent as typed, while the school code and email are trimmed
                    // and lowercased.
                    val request = JSONObject().put("schoolCode", schoolCode).put("email", emailField.text.toString().trim().lowercase(Locale.ROOT)).put("password", passwordField.text.toString())
                    // mfaCode is added only when the field holds non-blank text, and it is
                    // trimmed.
                    if (!mfaField.text.isBlank()) {
                        request.put("mfaCode", mfaField.text.toString().trim())
                    }

                    activity.runAsync(ApiRequest2(activity, request, 9), TestDetailsHandler(activity, schoolCode, 1))
                    return Unit
                }
            }
            1 -> {
                val termRef = target as Ref.ObjectRef<String>
                val screens = data as ActivityCallbacks
                val ownerId = extra as String
                val layout = owner as LinearLayout

                // Validate state before submitting.
                val academicYear = input.text.toString()
                // The term is read from the shared ref at click time and is not validated.
                val term = termRef.element
                // matches() needs the whole string to fit, so only years 2000 to 2099 pass; "1999"
                // and " 2024" are rejected.
                if (!Pattern.compile("20[0-9]{2}").matcher(academicYear).matches()) {
                    input.error = "Use a four-digit year"
                    return Unit
                } else {
                    screens.loader.load(ReportTask(screens, ownerId, academicYear, term, 0), ReportCallback(layout, screens, academicYear, term, ownerId))
                    return Unit
                }
            }
            else -> {
                val screens = target as ActivityCallbacks
                // The path is built from the fee id, so id "f1" gives
                // "/fees/f1/paystack/initialize"; the email is sent untrimmed, and returnToApp is
                // always true.
                return screens.api.request(
                    "/fees/" + (data as JSONObject).getString("id") + "/paystack/initialize", "POST", JSONObject().put("amount", extra as Double).put("email", input.text.toString()).put("channel", (owner as Ref.ObjectRef<*>).element).put("returnToApp", true)
                )
            }
        }
    }
}
