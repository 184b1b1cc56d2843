/*
 * Turns a finished background result into content on MainActivity: the message composer, the
 * running quiz or the quiz result. Each instance carries the activity, an optional original
 * JSONObject and a fixed action, and invoke receives the value produced by the call it was chained
 * after. The quiz case writes attempt state into the activity (quizAttempt, answers, startedAt,
 * answerButtons, quizTimer), and the result case clears it again by removing the saved draft and
 * stopping the timer and the autosave callback. Exceptions escape invoke unchanged through
 * sneakyThrow.
 */
package app.learner.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Renders a screen from the result of a background call. Action 0 is the message composer (value
 * holds the recipients and original is the message being answered, or null). Action 1 is the
 * running quiz (value holds the session). Any other action is the quiz result (value holds the
 * result). In both quiz cases original is the quiz.
 */
public final class ScreenRenderer implements Function1 {
    /**
     * Fixed per instance. The values 0 and 1 select their cases, and every other value renders the
     * result.
     */
    public final int action;
    /**
     * Only the composer allows null here. Both quiz cases dereference it without a check.
     */
    public final JSONObject original;
    public final MainActivity activity;

    public ScreenRenderer(MainActivity mainActivity, JSONObject original, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.original = original;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.action) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    JSONObject original = this.original;
                    JSONArray recipients = (JSONArray) value;
                    Intrinsics.checkNotNullParameter(recipients, "recipients");
                    // Hides the status view before the card is added.
                    mainActivity.statusView.setVisibility(View.GONE);
                    LinearLayout card = mainActivity.addCard(mainActivity.content, true);
                    // With no recipients only a notice is shown, and no spinner, fields, Send or
                    // Cancel buttons are added.
                    if (recipients.length() == 0) {
                        card.addView(MainActivity.createBodyText(mainActivity, "No staff recipients are available. Contact the school office.", 0.0f, 6));
                    } else {
                        // Copies recipients into staff in the same order, so a spinner position is
                        // also an index into staff.
                        IntRange range = RangesKt.until(0, recipients.length());
                        ArrayList staff = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                        IntIterator rangeIterator = range.iterator();
                        while (rangeIterator.hasNext()) {
                            staff.add(recipients.getJSONObject(rangeIterator.nextInt()));
                        }
                        card.addView(mainActivity.createText("Send to", 14.0f, true));
                        Spinner spinner = new Spinner(mainActivity);
                        ArrayList labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(staff, 10));
                        Iterator iterator = staff.iterator();
                        while (iterator.hasNext()) {
                            JSONObject member = (JSONObject) iterator.next();
                            // optString yields "" for a missing key, so a member with no role
                            // shows as the name followed by " · ". For example, "A Teacher" with
                            // role "TEACHER" reads "A Teacher · teacher". Locale.ROOT keeps the
                            // lower-casing independent of the device language.
                            String fullName = member.optString("fullName");
                            String role = member.optString("role").toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(role, "toLowerCase(...)");
                            labels.add(fullName + " · " + role);
                        }
                        spinner.setAdapter(new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, labels));
                        card.addView(spinner);
                        if (original != null) {
                            // Replies go to the other party of the original message.
                            String otherUserId = original.optString(Intrinsics.areEqual(original.optString("senderUserId"), mainActivity.user.optString("sub")) ? "recipientUserId" : "senderUserId");
                            Iterator staffIterator = staff.iterator();
                            int selectedIndex = 0;
                            // A linear search for the staff entry whose id matches otherUserId.
                            // The index ends at -1 when no entry matches.
                            while (true) {
                                if (!staffIterator.hasNext()) {
                                    selectedIndex = -1;
                                    break;
                                } else if (Intrinsics.areEqual(((JSONObject) staffIterator.next()).optString("id"), otherUserId)) {
                                    break;
                                } else {
                                    selectedIndex++;
                                }
                            }
                            // Only a recipient that was found is preselected and locked. Otherwise
                            // the spinner stays on its first entry and can still be changed.
                            if (selectedIndex >= 0) {
                                spinner.setSelection(selectedIndex);
                                spinner.setEnabled(false);
                            }
                        }
                        EditText subjectField = MainActivity.addInputField(mainActivity, card, "Subject", 12);
                        subjectField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
                        if (original != null) {
                            // A reply reuses the original subject as it is, without adding a
                            // prefix.
                            subjectField.setText(original.optString("subject"));
                        }
                        EditText messageField = MainActivity.addInputField(mainActivity, card, "Message", 4);
                        messageField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5000)});
                        messageField.setMinLines(5);
                        // ComposeSubmitTask gets staff and the spinner, so the selected position
                        // can be turned back into a staff entry.
                        mainActivity.addButton(card, "Send message", true, new ComposeSubmitTask(subjectField, messageField, mainActivity, staff, spinner, original));
                        // Cancel goes into the screen content below the card, not inside it.
                        mainActivity.addButton(mainActivity.content, "Cancel", false, new MainActions(mainActivity, 26));
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity mainActivity = this.activity;
                    JSONObject quiz = this.original;
                    JSONObject session = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(session, "session");
                    mainActivity.screen = "quiz";
                    mainActivity.selectedTab = "Tests";
                    String title = quiz.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    mainActivity.startScreen(title, true);
                    mainActivity.quizAttempt = quiz;
                    // Answers start from the server session, or from an empty object when the
                    // session has none. A matching local draft may replace them below.
                    JSONObject sessionAnswers = session.optJSONObject("answers");
                    if (sessionAnswers == null) {
                        sessionAnswers = new JSONObject();
                    }
                    mainActivity.answers = sessionAnswers;
                    mainActivity.submitting = false;
                    String startedAt = session.optString("startedAt");
                    Intrinsics.checkNotNullExpressionValue(startedAt, "optString(...)");
                    mainActivity.startedAt = startedAt;
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    JSONObject storedSession = apiClient.session;
                    JSONObject draft = storedSession != null ? storedSession.optJSONObject("draft") : null;
                    String draftQuizId = draft != null ? draft.optString("quizId") : null;
                    String quizId = quiz.optString("id");
                    // A locally saved draft of the same, still running attempt wins over the server's answers.
                    if (Intrinsics.areEqual(draftQuizId, quizId) && Intrinsics.areEqual(draft.optString("startedAt"), mainActivity.startedAt)) {
                        Instant expiresAt = Instant.parse(session.getString("expiresAt"));
                        String serverTime = session.getString("serverTime");
                        Intrinsics.checkNotNullExpressionValue(serverTime, "getString(...)");
                        // Expiry is judged against serverTime, the server's own clock, not the
                        // device clock. Once the attempt has expired, the server's answers stay.
                        if (expiresAt.isAfter(Instant.parse(serverTime))) {
                            JSONObject draftAnswers = draft.optJSONObject("answers");
                            if (draftAnswers == null) {
                                // A draft without an answers object keeps the answers already
                                // chosen.
                                draftAnswers = mainActivity.answers;
                            }
                            mainActivity.answers = draftAnswers;
                        }
                    }
                    // Views go into content in a fixed order: timer, saved notice, answer counter,
                    // jump heading and bar, one card per question, then the help and submit
                    // buttons.
                    TextView timerView = mainActivity.createText("", 19.0f, true);
                    timerView.setTextColor(mainActivity.accentColor());
                    ViewGroup timerParent = mainActivity.content;
                    if (timerParent == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    timerParent.addView(timerView);
                    TextView savedNotice = MainActivity.createBodyText(mainActivity, "Answers saved to your school", 12.0f, 4);
                    ViewGroup noticeParent = mainActivity.content;
                    if (noticeParent == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    noticeParent.addView(savedNotice);
                    mainActivity.answerCounter = mainActivity.createText("", 13.0f, true);
                    ViewGroup counterParent = mainActivity.content;
                    if (counterParent == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    counterParent.addView(mainActivity.answerCounter);
                    JSONArray questions = quiz.getJSONArray("questions");
                    // Cleared so that buttons from a previously shown quiz do not stay keyed by
                    // their question ids.
                    mainActivity.answerButtons.clear();
                    ViewGroup headingParent = mainActivity.content;
                    if (headingParent == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    headingParent.addView(mainActivity.createText("Jump to a question", 12.0f, true));
                    LinearLayout jumpBar = new LinearLayout(mainActivity);
                    // The jump buttons sit in one scrolling row.
                    jumpBar.setOrientation(LinearLayout.HORIZONTAL);
                    ViewGroup jumpBarParent = mainActivity.content;
                    if (jumpBarParent == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mainActivity);
                    horizontalScrollView.setHorizontalScrollBarEnabled(false);
                    horizontalScrollView.addView(jumpBar);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = mainActivity.dp(16);
                    jumpBarParent.addView(horizontalScrollView, layoutParams);
                    int length = questions.length();
                    int index = 0;
                    while (index < length) {
                        JSONObject question = questions.getJSONObject(index);
                        String questionId = question.getString("id");
                        LinearLayout content = mainActivity.content;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        LinearLayout questionCard = mainActivity.addCard(content, true);
                        Button button = new Button(mainActivity);
                        // Questions are numbered from 1. number also advances the loop at its end.
                        int number = index + 1;
                        button.setText(String.valueOf(number));
                        button.setContentDescription("Go to question " + number);
                        button.setAllCaps(false);
                        button.setTypeface((Typeface) mainActivity.boldFontHolder.getValue());
                        button.setTextSize(14.0f);
                        button.setMinimumHeight(mainActivity.dp(48));
                        button.setMinHeight(mainActivity.dp(48));
                        button.setStateListAnimator(null);
                        // The listener receives both the jump button and the question card the
                        // button belongs to.
                        button.setOnClickListener(new KeyboardDismissListener(mainActivity, button, questionCard));
                        // Maps each questionId to its jump button. applyAnswerStates reads this
                        // map after the loop.
                        mainActivity.answerButtons.put(questionId, button);
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(mainActivity.dp(56), mainActivity.dp(48));
                        buttonParams.setMarginEnd(mainActivity.dp(8));
                        jumpBar.addView(button, buttonParams);
                        StringBuilder label = new StringBuilder("QUESTION ");
                        label.append(number);
                        label.append("  ·  ");
                        // For index 1 with points 5 the label reads "QUESTION 2  ·  5 points". A
                        // missing points value shows as 0.
                        label.append(question.optInt("points"));
                        label.append(" points");
                        AccessViewBuilder.addInfoChip(mainActivity.uiHelper(), questionCard, label.toString());
                        String questionText = question.getString("text");
                        Intrinsics.checkNotNullExpressionValue(questionText, "getString(...)");
                        questionCard.addView(mainActivity.createText(questionText, 18.0f, true));
                        // Only the type "MCQ" gets radio buttons. Any other or missing type gets a
                        // free-text field.
                        if (Intrinsics.areEqual(question.optString("type"), "MCQ")) {
                            RadioGroup radioGroup = new RadioGroup(mainActivity);
                            JSONArray options = question.optJSONArray("options");
                            // A missing options array gives an empty radio group.
                            if (options == null) {
                                options = new JSONArray();
                            }
                            int optionCount = options.length();
                            for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                                String option = options.getString(optionIndex);
                                RadioButton radioButton = new RadioButton(mainActivity);
                                // Each RadioButton needs its own id for RadioGroup to keep a
                                // single selection.
                                radioButton.setId(View.generateViewId());
                                radioButton.setText(option);
                                radioButton.setTextSize(16.0f);
                                radioButton.setTypeface((Typeface) mainActivity.regularFontHolder.getValue());
                                radioButton.setTextColor(mainActivity.textColor());
                                radioButton.setButtonTintList(ColorStateList.valueOf(mainActivity.accentColor()));
                                radioButton.setPadding(0, mainActivity.dp(8), 0, mainActivity.dp(8));
                                radioGroup.addView(radioButton);
                                // A stored answer matches only by exact option text, so changed
                                // option wording leaves nothing checked. The button is checked
                                // before its listener is attached, so restoring an answer does not
                                // trigger AnswerSelectListener.
                                if (Intrinsics.areEqual(mainActivity.answers.optString(questionId), option)) {
                                    radioButton.setChecked(true);
                                }
                                radioButton.setOnCheckedChangeListener(new AnswerSelectListener(mainActivity, questionId, option, savedNotice));
                            }
                            questionCard.addView(radioGroup);
                        } else {
                            EditText answerField = MainActivity.addInputField(mainActivity, questionCard, "Your answer", 4);
                            // Free-text answers are capped at 5000 characters. The text is
                            // restored before the watcher is attached, so restoring it does not
                            // count as a change.
                            answerField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5000)});
                            answerField.setText(mainActivity.answers.optString(questionId));
                            answerField.addTextChangedListener(new KeyedTextWatcher(mainActivity, questionId, savedNotice));
                        }
                        index = number;
                    }
                    // Runs after the loop, once every question's jump button is in answerButtons.
                    mainActivity.applyAnswerStates();
                    if (mainActivity.hasFeature("MESSAGING")) {
                        mainActivity.addButton(mainActivity.content, "Ask a teacher for help", false, new ApiRequest2(mainActivity, quiz, 3));
                    }
                    mainActivity.addButton(mainActivity.content, "Submit answers", true, new MainActions(mainActivity, 27));
                    // The remaining time is the server's expiresAt minus serverTime, clamped at 0.
                    // For example, an expiresAt 30 minutes after serverTime gives 1,800,000 ms,
                    // and an expiry that has already passed starts the countdown at 0.
                    long remaining = Math.max(Instant.parse(session.getString("expiresAt")).toEpochMilli() - Instant.parse(session.getString("serverTime")).toEpochMilli(), 0L);
                    CountDownTimer countDownTimer = mainActivity.quizTimer;
                    if (countDownTimer != null) {
                        // Cancels a timer left from an earlier quiz screen, so only one countdown
                        // drives the activity.
                        countDownTimer.cancel();
                    }
                    // The started timer is stored so the result screen and a later quiz can cancel
                    // it.
                    mainActivity.quizTimer = new ResendTimer(remaining, timerView, mainActivity).start();
                    return Unit.INSTANCE;
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    JSONObject quiz = this.original;
                    JSONObject result = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(result, "result");
                    ApiClient apiClient = mainActivity.api;
                    if (apiClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    JSONObject storedSession = apiClient.session;
                    if (storedSession != null) {
                        // The draft is removed and the session saved back, so the stored session
                        // no longer holds this attempt's answers.
                        storedSession.remove("draft");
                        ApiClient sessionClient = mainActivity.api;
                        if (sessionClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        sessionClient.saveSession(storedSession);
                    }
                    CountDownTimer countDownTimer = mainActivity.quizTimer;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    SubmitSessionRunnable autoSaveRunnable = mainActivity.autoSaveRunnable;
                    if (autoSaveRunnable != null) {
                        // Removes the pending autosave callback from mainHandler so it does not
                        // run after submission.
                        mainActivity.mainHandler.removeCallbacks(autoSaveRunnable);
                    }
                    // Clearing quizAttempt and submitting ends the attempt state before the result
                    // screen is built.
                    mainActivity.quizAttempt = null;
                    mainActivity.submitting = false;
                    mainActivity.screen = "result";
                    mainActivity.startScreen("Your result", true);
                    LinearLayout content = mainActivity.content;
                    if (content == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    LinearLayout resultCard = mainActivity.addCard(content, true);
                    String title = quiz.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    resultCard.addView(mainActivity.createText(title, 23.0f, true));
                    mainActivity.renderResult(result, resultCard, quiz);
                    // The retry button appears only when the result reports canRetry as true. A
                    // missing flag counts as false.
                    if (result.optBoolean("canRetry")) {
                        mainActivity.addButton(mainActivity.content, "Review and practise again", false, new ApiRequest2(mainActivity, quiz, 6));
                    }
                    mainActivity.addButton(mainActivity.content, "Back to tests", true, new MainActions(mainActivity, 29));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared) {
            // All exceptions, checked or not, leave unchanged through sneakyThrow.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
