/*
 * Serves as the completion callback for four unrelated results, each reading its Object fields as
 * different types, so a constructor and its matching kind must be used together. The registration
 * branch copies device details into the pending request, saves it and moves the access screen to
 * approval pending. The chat branch folds a sent message into the open conversation. The
 * assignment branch lays out the assignment, any submission and the actions the current user may
 * take. The remaining branch keeps a capped set of names inside a PreferenceValues snapshot.
 * Failures, including JSONException from missing keys, propagate through rethrow.
 */
package app.learner.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONObject;

import app.learner.LearnerStore;
import app.prefs.PreferenceKey;
import app.prefs.PreferenceValues;
import app.support.ServiceUtils;
import keycache.NameStore;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import prefkeys.PreferenceKeys;

/**
 * Function1 whose fields mean different things for each kind. Kind 0 stores a device
 * registration, kind 1 applies a sent chat message, kind 2 renders an assignment, and any other
 * kind updates a NameStore.
 */
public final class ResponseHandler implements Function1<Object, Object> {
    /**
     * Picks the branch in invoke; the two typed constructors fix it at 2 and 0, while the general
     * constructor accepts any value, and any value other than 0, 1 and 2 reaches the NameStore
     * branch.
     */
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object payload;
    public final String code;

    /**
     * Assignment rendering: target is the layout to fill, extra is the screen, payload is the
     * learner and code is the assignment id.
     */
    public ResponseHandler(LinearLayout target, ActivityCallbacks extra, JSONObject payload, String code) {
        this.kind = 2;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
        this.code = code;
    }

    /**
     * Used for the chat and NameStore branches, where the meaning of each argument depends on
     * kind, as read back in invoke.
     */
    public ResponseHandler(Object payload, String code, Object target, Object extra, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.code = code;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Registration: payload is the request to complete and save, and extra holds the preferences
     * that receive the school code.
     */
    public ResponseHandler(JSONObject payload, LearnerAccessActivity target, SharedPreferences extra, String code) {
        this.kind = 0;
        this.payload = payload;
        this.target = target;
        this.extra = extra;
        this.code = code;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0: {
                    JSONObject request = (JSONObject) this.payload;
                    LearnerAccessActivity learnerAccessActivity = (LearnerAccessActivity) this.target;
                    SharedPreferences sharedPreferences = (SharedPreferences) this.extra;
                    String schoolCode = this.code;
                    JSONObject response = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(response, "response");
                    // All three values are required; a missing one throws before anything is
                    // saved, leaving the store, preferences and screen untouched.
                    request.put("deviceId", response.getString("deviceId")).put("verificationCode", response.getString("verificationCode")).put("expiresAt", response.getString("expiresAt"));
                    LearnerStore learnerStore = learnerAccessActivity.store;
                    if (learnerStore == null) {
                        // store is a late-initialised property; reaching this branch before it is
                        // set throws instead of saving.
                        Intrinsics.throwUninitializedPropertyAccessException("store");
                        throw null;
                    }
                    // The request is saved with the device fields first, then the school code is
                    // written, then the pending screen is shown from that same request, and only
                    // then is submitWithCode called with null.
                    learnerStore.save(request);
                    sharedPreferences.edit().putString("schoolCode", schoolCode).apply();
                    learnerAccessActivity.showApprovalPending(request);
                    learnerAccessActivity.submitWithCode(null);
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity mainActivity = (MainActivity) this.payload;
                    String peerId = this.code;
                    EditText messageField = (EditText) this.target;
                    Ref.ObjectRef clientMessageId = (Ref.ObjectRef) this.extra;
                    JSONObject response = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(response, "response");
                    JSONObject peer = mainActivity.peer;
                    // The response is applied only if the user is still in chat with the same
                    // peer; otherwise it is dropped and the message field keeps its text.
                    if (Intrinsics.areEqual(peer != null ? peer.optString("id") : null, peerId) && Intrinsics.areEqual(mainActivity.screen, "chat")) {
                        // Messages are keyed by the returned message id, so the same message
                        // arriving again replaces its entry rather than adding another.
                        mainActivity.messages.put(response.getJSONObject("message").getString("id"), response.getJSONObject("message"));
                        mainActivity.chatContext = null;
                        MainActivity.updateQuizContext(mainActivity);
                        messageField.setText("");
                        // saveDraft runs after the field is cleared, so it sees empty text for
                        // this peer.
                        MainActivity.saveDraft(clientMessageId, messageField, peerId, mainActivity);
                        View statusView = mainActivity.statusView;
                        if (statusView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                        statusView.setVisibility(View.GONE);
                        mainActivity.renderChatMessages(false);
                        mainActivity.loadChatMessages(null);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    LinearLayout layout = (LinearLayout) this.target;
                    ActivityCallbacks activityCallbacks = (ActivityCallbacks) this.extra;
                    JSONObject learner = (JSONObject) this.payload;
                    String assignmentId = this.code;
                    JSONObject result = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(result, "result");
                    // assignment and its data object are required and throw if absent; title,
                    // instructions and dueDate fall back to empty strings.
                    JSONObject assignment = result.getJSONObject("assignment");
                    JSONObject assignmentData = assignment.getJSONObject("data");
                    AccessViewBuilder titleUi = activityCallbacks.ui;
                    String title = assignment.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    layout.addView(AccessViewBuilder.textWithDefaults(titleUi, title, 23.0f, 0, 8));
                    AccessViewBuilder instructionsUi = activityCallbacks.ui;
                    String instructions = assignmentData.optString("instructions");
                    Intrinsics.checkNotNullExpressionValue(instructions, "optString(...)");
                    layout.addView(AccessViewBuilder.textWithDefaults(instructionsUi, instructions, 16.0f, 0, 12));
                    AccessViewBuilder dueDateUi = activityCallbacks.ui;
                    String dueDate = assignmentData.optString("dueDate");
                    Intrinsics.checkNotNullExpressionValue(dueDate, "optString(...)");
                    layout.addView(AccessViewBuilder.textWithDefaults(dueDateUi, "Due " + ActivityCallbacks.formatDate(dueDate), 13.0f, 0, 12));
                    // Each listed document becomes a download row backed by PendingAction kind 0.
                    ArrayList documents = ActivityCallbacks.toObjectList(assignment.optJSONArray("documents"));
                    int size = documents.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject document = (JSONObject) documents.get(i);
                        activityCallbacks.ui.addListItem(layout, "Download " + document.optString("fileName"), "Assignment attachment", R.drawable.ic_school, new PendingAction(activityCallbacks, document, 0));
                    }
                    JSONObject submission = result.optJSONObject("submission");
                    if (submission != null) {
                        JSONObject submissionData = submission.getJSONObject("data");
                        AccessViewBuilder statusUi = activityCallbacks.ui;
                        String status = submission.optString("status");
                        Intrinsics.checkNotNullExpressionValue(status, "optString(...)");
                        AccessViewBuilder.addInfoChip(statusUi, layout, status);
                        AccessViewBuilder answerUi = activityCallbacks.ui;
                        String answer = submissionData.optString("answer");
                        Intrinsics.checkNotNullExpressionValue(answer, "optString(...)");
                        layout.addView(AccessViewBuilder.textWithDefaults(answerUi, answer, 0.0f, 0, 14));
                        // The score line appears only when the data has a score key. For example,
                        // score 8 and maxScore 10 print "Score: 8.0 / 10.0", since optDouble
                        // yields doubles.
                        if (submissionData.has("score")) {
                            layout.addView(AccessViewBuilder.textWithDefaults(activityCallbacks.ui, "Score: " + submissionData.optDouble("score") + " / " + assignmentData.optDouble("maxScore"), 19.0f, 0, 8));
                        }
                        String feedback = submissionData.optString("feedback");
                        Intrinsics.checkNotNullExpressionValue(feedback, "optString(...)");
                        // Feedback that is blank after cleanText adds no line.
                        String feedbackText = ActivityCallbacks.cleanText(feedback);
                        if (StringsKt.isBlank(feedbackText)) {
                            feedbackText = null;
                        }
                        if (feedbackText != null) {
                            layout.addView(AccessViewBuilder.textWithDefaults(activityCallbacks.ui, "Teacher feedback: ".concat(feedbackText), 0.0f, 0, 14));
                        }
                        ArrayList submittedDocuments = ActivityCallbacks.toObjectList(submission.optJSONArray("documents"));
                        int submittedSize = submittedDocuments.size();
                        for (int i = 0; i < submittedSize; i++) {
                            JSONObject document = (JSONObject) submittedDocuments.get(i);
                            activityCallbacks.ui.addListItem(layout, "Download " + document.optString("fileName"), "Submitted homework attachment", R.drawable.ic_school, new PendingAction(activityCallbacks, document, 1));
                        }
                    }
                    // True when there is no submission yet; otherwise true only when the
                    // submission's ownerId equals the sub of the session user. A missing session
                    // or user gives null here and therefore false.
                    boolean ownsSubmission;
                    if (submission != null) {
                        String ownerId = submission.optString("ownerId");
                        JSONObject session = activityCallbacks.api.session;
                        JSONObject user;
                        String userId;
                        if (session != null && (user = session.optJSONObject("user")) != null) {
                            userId = user.optString("sub");
                        } else {
                            userId = null;
                        }
                        ownsSubmission = Intrinsics.areEqual(ownerId, userId);
                    } else {
                        ownsSubmission = true;
                    }
                    // The answer form appears only for a PUBLISHED assignment the user may act on,
                    // with no submission or a RETURNED one. For example, a SUBMITTED submission
                    // shows no form, and a submission owned by someone else never shows one.
                    if (Intrinsics.areEqual(assignment.optString("status"), "PUBLISHED") && ownsSubmission && (submission == null || Intrinsics.areEqual(submission.optString("status"), "RETURNED"))) {
                        JSONObject previousData;
                        String previousAnswer;
                        if (submission != null && (previousData = submission.optJSONObject("data")) != null) {
                            previousAnswer = previousData.optString("answer");
                        } else {
                            previousAnswer = null;
                        }
                        // A returned submission prefills its earlier answer so it can be edited
                        // and resubmitted; a new one starts empty.
                        EditText answerField = activityCallbacks.addEditText(layout, "Homework answer", previousAnswer == null ? "" : previousAnswer, false);
                        answerField.setMinLines(4);
                        activityCallbacks.ui.addListItem(layout, submission == null ? "Submit homework" : "Resubmit homework", "Submit on behalf of " + ActivityCallbacks.learnerName(learner), R.drawable.ic_school, new ComposeSubmitTask(answerField, activityCallbacks, learner, assignment, assignmentId, submission));
                    }
                    if (submission != null && ownsSubmission && CollectionsKt.listOf(new String[]{"SUBMITTED", "RETURNED"}).contains(submission.optString("status"))) {
                        // Attaching a file needs an existing owned submission in SUBMITTED or
                        // RETURNED state, so this row is absent until a first answer has been
                        // submitted.
                        activityCallbacks.ui.addListItem(layout, "Attach homework file", "PDF, photo or text, up to 5 MB", R.drawable.ic_school, new AccessActionRunnable(activityCallbacks, submission, learner, assignmentId, 4));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    // In this branch payload is the NameStore, code is the name to activate, target
                    // is a key name and extra is the set key.
                    NameStore nameStore = (NameStore) this.payload;
                    String activeName = this.code;
                    String keyName = (String) this.target;
                    PreferenceKey storeKey = (PreferenceKey) this.extra;
                    PreferenceValues storedValues = (PreferenceValues) value;
                    Long zero = 0L;
                    // When activeName is already the active entry, the counter is left alone; the
                    // name is moved into the set under storeKey only if find locates it under a
                    // key whose name differs from keyName.
                    if (((String) ServiceUtils.Companion.getValueOrDefault(storedValues, NameStore.ACTIVE_KEY, "")).equals(activeName)) {
                        PreferenceKey found = nameStore.find(storedValues, activeName);
                        if (found != null && !found.name.equals(keyName)) {
                            // Locking nameStore makes the removal and set rewrite one step for any
                            // other code that locks the same store.
                            synchronized (nameStore) {
                                nameStore.removeKey(storedValues, activeName);
                                // A copy of the stored set is modified and written back rather
                                // than the stored set itself; a missing set starts empty.
                                HashSet set = new HashSet<>((Collection) ServiceUtils.Companion.getValueOrDefault(storedValues, storeKey, new HashSet<>()));
                                set.add(activeName);
                                storedValues.putSet(storeKey, set);
                            }
                        }
                    } else {
                        PreferenceKey counterKey = NameStore.COUNTER_KEY;
                        long count = (Long) ServiceUtils.Companion.getValueOrDefault(storedValues, counterKey, zero);
                        // Trimming runs only when this addition would bring the counter to exactly
                        // 30. Example: a stored count of 29 drops the smallest string and sets
                        // count to 28, and the write below then stores 29.
                        if (count + 1L == 30L) {
                            synchronized (nameStore) {
                                // The counter is read again inside the lock, and the decrement is
                                // based on that value.
                                long currentCount = (Long) ServiceUtils.Companion.getValueOrDefault(storedValues, counterKey, zero);
                                // Find the smallest entry across all string sets and drop it.
                                String oldestKeyName = "";
                                Set oldestSet = new HashSet<>();
                                String oldest = null;
                                for (Map.Entry entry : (Set<Map.Entry>) storedValues.asMap().entrySet()) {
                                    if (entry.getValue() instanceof Set) {
                                        Set entries = (Set) entry.getValue();
                                        for (String candidate : (Set<String>) entries) {
                                            // Because of <=, a later string equal to the current
                                            // smallest is skipped, so ties keep the first match
                                            // and only one entry is removed.
                                            if (oldest != null && oldest.compareTo(candidate) <= 0) {
                                                continue;
                                            }
                                            oldestKeyName = ((PreferenceKey) entry.getKey()).name;
                                            oldest = candidate;
                                            oldestSet = entries;
                                        }
                                    }
                                }
                                HashSet trimmed = new HashSet<>(oldestSet);
                                trimmed.remove(oldest);
                                // The trimmed copy is written back under a key rebuilt from the
                                // found key's name through PreferenceKeys.stringSetKey.
                                storedValues.putSet(PreferenceKeys.stringSetKey(oldestKeyName), trimmed);
                                PreferenceKey counter = NameStore.COUNTER_KEY;
                                count = currentCount - 1L;
                                storedValues.putValue(counter, count);
                            }
                        }
                        // Adding a name already in the set leaves the set unchanged, while the
                        // counter is still written as count plus one.
                        HashSet set = new HashSet<>((Collection) ServiceUtils.Companion.getValueOrDefault(storedValues, storeKey, new HashSet<>()));
                        set.add(activeName);
                        storedValues.putSet(storeKey, set);
                        storedValues.putValue(NameStore.COUNTER_KEY, count + 1L);
                        // The name becomes the active one, so a later call with the same name
                        // takes the first path.
                        storedValues.putValue(NameStore.ACTIVE_KEY, activeName);
                    }
                    // This branch returns null rather than Unit.
                    return null;
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the caught throwable leaves unchanged;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
