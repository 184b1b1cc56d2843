/*
 * Validates and submits one of two forms, chosen by kind. The compose branch needs a non-blank
 * subject and message. It then builds a message payload for the recipient picked in the spinner
 * and hands it to runAsync; otherwise it shows a status line. The answer branch needs a non-blank
 * answer. It then builds a titled submission for the learner and assignment and passes it to the
 * screens' loader; otherwise it marks the field with an error. Both branches return Unit, and
 * checked exceptions leave invoke() through rethrow.
 */
package app.learner.ui;

import android.text.Editable;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

/**
 * Two forms share these fields, and each field's meaning depends on kind. In kind 0 (compose) the
 * fields are the subject field, the message field, the recipient list, the recipient spinner and
 * an optional message being replied to. In kind 1 (answer) the fields are the answer field, the
 * screens, the learner, the assignment, the assignment id and the submission.
 */
public final class ComposeSubmitTask implements Function0<Object> {
    /**
     * Set to 0 by the compose constructor and 1 by the answer constructor; invoke() treats any
     * value other than 0 as the answer form.
     */
    public final int kind;
    public final EditText answerField;
    public final Object messageOrScreens;
    public final JSONObject replyTo;
    public final Object selector;
    public final Object source;
    public final Serializable assignmentId;

    /**
     * Compose form: the fields are stored crosswise, so the subject field goes into answerField,
     * the activity into source and the recipient list into assignmentId.
     */
    public ComposeSubmitTask(EditText subjectField, EditText messageField, MainActivity activity, ArrayList recipients, Spinner spinner, JSONObject replyTo) {
        this.kind = 0;
        this.answerField = subjectField;
        this.messageOrScreens = messageField;
        this.source = activity;
        this.assignmentId = recipients;
        this.selector = spinner;
        this.replyTo = replyTo;
    }

    @Override
    public final Object invoke() {
        try {
            Object selector = this.selector;
            Serializable assignmentId = this.assignmentId;
            Object source = this.source;
            JSONObject replyTo = this.replyTo;
            Object messageOrScreens = this.messageOrScreens;
            EditText answerField = this.answerField;
            switch (this.kind) {
                case 0:
                    EditText messageField = (EditText) messageOrScreens;
                    MainActivity activity = (MainActivity) source;
                    ArrayList recipients = (ArrayList) assignmentId;
                    Spinner spinner = (Spinner) selector;
                    Editable subjectText = answerField.getText();
                    Intrinsics.checkNotNullExpressionValue(subjectText, "getText(...)");
                    // Subject and message must each hold non-whitespace text; if either is blank,
                    // control falls through to the status message below.
                    if (!StringsKt.isBlank(subjectText)) {
                        Editable messageText = messageField.getText();
                        Intrinsics.checkNotNullExpressionValue(messageText, "getText(...)");
                        if (!StringsKt.isBlank(messageText)) {
                            // The spinner's selected position indexes the recipient list, so both
                            // must list recipients in the same order, and each entry needs an id
                            // or getString throws.
                            JSONObject payload = new JSONObject()
                                    .put("recipientId",
                                    ((JSONObject) recipients.get(spinner.getSelectedItemPosition())).getString("id"))
                                    .put("subject", StringsKt.trim(answerField.getText().toString()).toString())
                                    .put("message", StringsKt.trim(messageField.getText().toString()).toString());
                            // replyToId is sent only when replying; a new message omits the key
                            // entirely.
                            if (replyTo != null) {
                                payload.put("replyToId", replyTo.getString("id"));
                            }
                            // ApiRequest2 kind 4 sends the payload, and ActivityCallback kind
                            // 4 handles the result.
                            activity.runAsync(new ApiRequest2(activity, payload, 4), new ActivityCallback(activity, 4));
                            return Unit.INSTANCE;
                        }
                    }
                    // Reached when the subject or the message is blank; nothing is sent.
                    activity.showStatus("Enter a subject and message.");
                    return Unit.INSTANCE;
                default:
                    ActivityCallbacks screens = (ActivityCallbacks) messageOrScreens;
                    JSONObject assignment = (JSONObject) source;
                    String assignmentKey = (String) assignmentId;
                    JSONObject existingSubmission = (JSONObject) selector;
                    // The blank test ignores whitespace, but unlike the compose branch, the answer
                    // is sent untrimmed.
                    if (StringsKt.isBlank(answerField.getText().toString())) {
                        answerField.setError("Enter the learner\u2019s answer");
                    } else {
                        // The title joins learnerName(learner) and the assignment title with a
                        // middle dot, as in "X · Y"; a missing title leaves nothing after the dot,
                        // since optString then gives an empty string.
                        JSONObject submission = new JSONObject()
                                .put("title", ActivityCallbacks.learnerName(replyTo) + " \u00b7 " + assignment.optString("title"))
                                .put("data",
                                new JSONObject().put("studentId", replyTo.getString("id")).put("assignmentId", assignmentKey)
                                .put("answer", answerField.getText().toString()));
                        // SubmissionTask gets the submission passed to the constructor and the new
                        // body, and SchoolDataCallback kind 4 gets the learner and assignment id
                        // for handling the result.
                        screens.getLoader().load(new SubmissionTask(existingSubmission, screens, submission), new SchoolDataCallback(screens, replyTo, assignmentKey, 4));
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Answer form: the learner is stored in replyTo, the assignment in source and the existing
     * submission in selector.
     */
    public ComposeSubmitTask(EditText answerField, ActivityCallbacks screens, JSONObject learner, JSONObject assignment, String assignmentId, JSONObject submission) {
        this.kind = 1;
        this.answerField = answerField;
        this.messageOrScreens = screens;
        this.replyTo = learner;
        this.source = assignment;
        this.assignmentId = assignmentId;
        this.selector = submission;
    }

    // Passes checked exceptions such as JSONException through invoke() undeclared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
