/*
 * Runs one of five UI actions, chosen by the kind code, with four untyped arguments that each
 * branch casts back to the types it expects. Kind 0 checks the learner access input, reuses or
 * creates a hex device secret, saves the registration and starts a background request. Kind 1
 * builds and sends a chat message to a teacher, and kind 2 builds an optional quiz context and
 * opens a chat. Kind 3 checks a new password before a background change, and any other kind
 * records a pending invoice and opens a document picker. Callers must pass arguments in the order
 * the chosen branch casts them, or the cast throws ClassCastException.
 */
package app.learner.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.security.SecureRandom
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.weldevo.schoolos.learner.LearnerAccessActivity
import org.weldevo.schoolos.learner.MainActivity
import org.json.JSONObject

/**
 * Each instance keeps its arguments and kind, so invoke can run again with the same values; every
 * branch returns Unit.
 */
internal class AccessActionRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val schoolCodeField = first as EditText
                val admissionField = second as EditText
                val activity = third as LearnerAccessActivity
                val preferences = fourth as SharedPreferences
                // Validate all required fields before showing the sign-in progress state.
                if (schoolCodeField.text.isBlank() || admissionField.text.isBlank()) {
                    activity.showFeedback("Enter your school code and admission number.")
                    // The early return leaves the keyboard, the store and the network untouched.
                    return Unit
                } else {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(admissionField.windowToken, 0)
                    // Normalize the school code and admission number before sending them.
                    val schoolCode = schoolCodeField.text.toString().trim().lowercase(Locale.ROOT)
                    var deviceSecret: String
                    val admissionNumber: String = admissionField.text.toString().trim()
                    val stored: JSONObject? = activity.store.loadRegistration()
                    // Reuse the stored device secret for the same learner, otherwise create a new one.
                    if (stored != null && stored.optString("schoolCode") == schoolCode && stored.optString("admissionNumber") == admissionNumber) {
                        deviceSecret = stored.getString("deviceSecret")
                    } else {
                        // 32 random bytes, each formatted as two lowercase hex digits with a
                        // leading zero kept (byte 10 gives "0a"), make a 64-character secret.
                        val bytes: ByteArray = ByteArray(32)
                        SecureRandom().nextBytes(bytes)
                        deviceSecret = bytes.joinToString("") { "%02x".format(it) }
                    }
                    // The device name is the manufacturer and model joined by a space and cut to
                    // 100 characters.
                    val request = JSONObject().put("schoolCode", schoolCode).put("admissionNumber", admissionNumber).put("deviceName", (Build.MANUFACTURER + " " + Build.MODEL).take(100)).put("deviceSecret", deviceSecret)
                    // The request, secret included, goes to the store before the background
                    // request starts, whatever that request's outcome.
                    activity.store.saveRegistration(request)
                    activity.runInBackground(LearnerAccessRequestAction(activity, request, 1), ResponseHandler(request, activity, preferences, schoolCode))
                    return Unit
                }
            }
            1 -> {
                val messageField = first as EditText
                val activity = second as MainActivity
                // The id is read from the shared ref at send time and sent as clientMessageId; the
                // same ref is also passed to the response handler.
                val clientMessageIdRef = third as Ref.ObjectRef<String>
                val teacherId = fourth as String
                // Validate the message before sending it.
                val body = messageField.text.toString().trim()
                if (body.isBlank()) {
                    activity.showStatus("Write your question or reply first.")
                    return Unit
                } else {
                    val context = activity.chatContext
                    val idempotencyKey = clientMessageIdRef.element
                    // The subject taken from the quiz title is cut to 160 characters. With no chat
                    // context, or a quiz without a title, the subject is "Learning conversation".
                    val message = JSONObject().put("recipientId", teacherId).put("subject", if (context != null) context.optString("quizTitle").take(160).ifBlank { "Learning conversation" } else "Learning conversation").put("message", body).put("clientMessageId", idempotencyKey)
                    // With a context, quizId must be present because getString throws
                    // JSONException otherwise; questionId is added only when the context has one.
                    if (context != null) {
                        message.put("quizId", context.getString("quizId"))
                        if (context.has("questionId")) {
                            message.put("questionId", context.getString("questionId"))
                        }
                    }
                    // The field is disabled before the async send, and nothing in this branch
                    // enables it again.
                    messageField.isEnabled = false
                    activity.showStatus("Sending…")
                    activity.runAsync(BackgroundTask(activity, message, messageField, 2, false), ResponseHandler(activity, teacherId, messageField, clientMessageIdRef, 1))
                    return Unit
                }
            }
            2 -> {
                val quiz = first as JSONObject?
                val question = second as JSONObject?
                val mainActivity = third as MainActivity
                val teacher = fourth as JSONObject
                var context: JSONObject? = null
                // A context is built only from a quiz, so a question passed without a quiz is
                // ignored and the chat opens with a null context; a missing title or subject
                // becomes "".
                if (quiz != null) {
                    context = JSONObject().put("quizId", quiz.getString("id")).put("quizTitle", quiz.optString("title")).put("subject", quiz.optString("subject"))
                    if (question != null) {
                        context.put("questionId", question.getString("id")).put("questionText", question.optString("text"))
                    }
                }
                mainActivity.openChat(teacher, context)
                return Unit
            }
            3 -> {
                val passwordField = first as EditText
                val confirmationField = second as EditText
                val activity = third as MainActivity
                val currentPasswordField = fourth as EditText
                // Require at least 12 characters and the same new password twice.
                val isValid = passwordField.text.length >= 12 && passwordField.text.toString() == confirmationField.text.toString()
                if (isValid) {
                    activity.runAsync(BackgroundTask(activity, currentPasswordField, passwordField, 1), ActivityCallback(activity, 3))
                    return Unit
                } else {
                    activity.showStatus("Use at least 12 characters and enter the same new password twice.")
                    return Unit
                }
            }
            else -> {
                val screens = first as ActivityCallbacks
                val invoiceSummary = second as JSONObject
                val invoice = third as JSONObject
                val paymentChannel = fourth as String
                // The pending reference and the retry action are stored on the shared callbacks
                // before the picker starts.
                screens.pendingRef = invoiceSummary.getString("id")
                screens.retryAction = SubmissionLoader(screens, invoice, paymentChannel, 0)

                // Let the user pick a document to upload.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/png", "image/jpeg", "text/plain", "text/csv"))

                val activity = screens.activity
                // The picked document comes back through the activity's onActivityResult with
                // request code 7202.
                activity.startActivityForResult(intent, 7202)
                return Unit
            }
        }
    }
}
