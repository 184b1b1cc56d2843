/*
 * Turns the result of an API call, or a report record, into its follow-up work. That work is one
 * of: hiding the status view and passing a response on, drawing a learner's results and attendance
 * screen, ending a quiz attempt, confirming a saved homework attachment, opening a save-document
 * picker for downloaded bytes, or writing a named report record. The integer kind picks the branch
 * inside invoke, and context and data carry what that branch needs, so constructor arguments must
 * match the kind. Checked exceptions from any branch leave unchanged through sneakyThrow. Every
 * branch but the report-writing one returns Unit.
 */
package app.learner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import reports.Record;
import reports.RecordWriter;

/**
 * One callback whose behaviour is chosen by kind. Each case casts context, data and the argument
 * to its own types, so a handler built with the wrong kind fails with ClassCastException when
 * invoke runs.
 */
public final class ApiResponseHandler implements Function1<Object, Object> {
    /**
     * Selects the branch in invoke: 0 hides status and forwards, 1 draws the results screen, 2
     * ends a quiz, 3 confirms an attachment, 4 saves a document, and any other value writes a
     * report record.
     */
    public final int kind;
    /**
     * Object the branch acts on: a MainActivity for kinds 0 to 2, an ActivityCallbacks for 3 and
     * 4, and a RecordWriter otherwise.
     */
    public final Object context;
    /**
     * Branch payload: a Function1 for 0, a LinearLayout for 1, a Function0 for 2 and 3, and a file
     * name for 4 and the default.
     */
    public final Object data;

    @Override
    public final Object invoke(Object it) {
        // The whole switch sits in this try so that a checked JSONException, for example from
        // getString or getJSONObject, can leave invoke, which declares no exceptions.
        try {
            Unit unit = Unit.INSTANCE;
            Object context = this.context;
            Object data = this.data;
            switch (this.kind) {
                case 0:
                    MainActivity mainActivity = (MainActivity) context;
                    Function1 resultCallback = (Function1) data;
                    JSONObject response = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(response, "it");
                    // statusView is set after construction; reading it while unset throws a
                    // descriptive exception from the helper, so the throw null after it is not
                    // reached.
                    View statusView = mainActivity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    // Hidden before the callback runs, so any status the callback sets afterwards
                    // stays visible.
                    statusView.setVisibility(View.GONE);
                    resultCallback.invoke(response);
                    return unit;
                case 1:
                    LinearLayout container = (LinearLayout) data;
                    MainActivity resultsActivity = (MainActivity) context;
                    JSONObject results = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(results, "data");
                    // Clears the previous render so a repeated response replaces the cards instead
                    // of appending to them.
                    container.removeAllViews();
                    View resultsStatusView = resultsActivity.statusView;
                    if (resultsStatusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    resultsStatusView.setVisibility(View.GONE);
                    // A missing summary or attendance object becomes an empty one, so every optInt
                    // below reads 0 instead of failing.
                    JSONObject summary = results.optJSONObject("summary");
                    if (summary == null) {
                        summary = new JSONObject();
                    }
                    JSONObject attendance = results.optJSONObject("attendance");
                    if (attendance == null) {
                        attendance = new JSONObject();
                    }
                    int gradeCount = summary.optInt("totalGrades");
                    String gradeCountText = String.valueOf(gradeCount);
                    // With no grades the average shows a dash rather than 0%; for example
                    // totalGrades 4 and averageScore 78 give "4" and "78%", while totalGrades 0
                    // gives "0" and a dash.
                    String averageText = gradeCount > 0 ? summary.optInt("averageScore") + "%" : "\u2014";
                    AccessViewBuilder uiHelper = resultsActivity.uiHelper();
                    uiHelper.getClass();
                    // The two stat cards sit side by side in this horizontal row, which has a 14dp
                    // gap below it.
                    LinearLayout statRow = new LinearLayout(uiHelper.context);
                    statRow.setOrientation(LinearLayout.HORIZONTAL);
                    statRow.setBaselineAligned(false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = uiHelper.dp(14);
                    container.addView(statRow, layoutParams);
                    uiHelper.addStatCard(statRow, gradeCountText, "Published results", uiHelper.borderColor);
                    uiHelper.addStatCard(statRow, averageText, "Average score", -270125);
                    int presentDays = attendance.optInt("present");
                    int absentDays = attendance.optInt("absent");
                    AccessViewBuilder attendanceUi = resultsActivity.uiHelper();
                    LinearLayout attendanceCard = attendanceUi.addCard(container, attendanceUi.surfaceColor);
                    attendanceCard.addView(resultsActivity.createText("Attendance", 16.0f, true));
                    attendanceCard.addView(MainActivity.createBodyText(resultsActivity, presentDays + " present  \u00b7  " + absentDays + " absent", 14.0f, 4));
                    int recordedDays = absentDays + presentDays;
                    // The bar is drawn only when at least one day is recorded, so the ratio never
                    // divides by zero; 18 present and 2 absent give 20 days and a fraction of 0.9.
                    if (recordedDays > 0) {
                        AccessViewBuilder.addProgressBar(resultsActivity.uiHelper(), attendanceCard, (double) presentDays / recordedDays);
                        attendanceCard.addView(MainActivity.createBodyText(resultsActivity, "School-recorded present and absent days", 12.0f, 4));
                    } else {
                        attendanceCard.addView(MainActivity.createBodyText(resultsActivity, "Your school has not recorded attendance yet.", 13.0f, 4));
                    }
                    // A missing recentGrades array counts as empty, which shows the placeholder
                    // text instead of a heading.
                    JSONArray recentGrades = results.optJSONArray("recentGrades");
                    if (recentGrades == null) {
                        recentGrades = new JSONArray();
                    }
                    if (recentGrades.length() == 0) {
                        container.addView(MainActivity.createBodyText(resultsActivity, "Your results will appear after your school publishes them.", 13.0f, 4));
                    } else {
                        container.addView(resultsActivity.createText("Recent results", 18.0f, true));
                        int length = recentGrades.length();
                        for (int index = 0; index < length; index++) {
                            // getJSONObject throws if an entry is not an object; that exception
                            // leaves invoke after the cards for earlier entries were already
                            // added.
                            JSONObject grade = recentGrades.getJSONObject(index);
                            AccessViewBuilder gradeUi = resultsActivity.uiHelper();
                            LinearLayout gradeCard = gradeUi.addCard(container, gradeUi.surfaceColor);
                            String subject = grade.optString("subject");
                            Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");
                            gradeCard.addView(resultsActivity.createText(subject, 16.0f, true));
                            // Scores are printed as doubles, so 45 out of 50 reads "45.0 / 50.0
                            // points".
                            TextView scoreText = MainActivity.createBodyText(resultsActivity, grade.optDouble("score") + " / " + grade.optDouble("maxScore") + " points", 14.0f, 4);
                            scoreText.setTextColor(resultsActivity.accentColor());
                            gradeCard.addView(scoreText);
                            // optDouble gives NaN for a missing maxScore, which fails this test
                            // just as zero or a negative value does, so no bar is drawn in those
                            // cases.
                            if (grade.optDouble("maxScore") > 0.0d) {
                                AccessViewBuilder.addProgressBar(resultsActivity.uiHelper(), gradeCard, grade.optDouble("score") / grade.optDouble("maxScore"));
                            }
                            String term = grade.optString("term");
                            Intrinsics.checkNotNull(term);
                            // A term that is blank or is the literal text null is not shown.
                            if (!StringsKt.isBlank(term) && !term.equals("null")) {
                                gradeCard.addView(MainActivity.createBodyText(resultsActivity, term, 12.0f, 4));
                            }
                        }
                    }
                    return unit;
                case 2:
                    MainActivity quizActivity = (MainActivity) context;
                    Function0 task = (Function0) data;
                    Intrinsics.checkNotNullParameter(it, "it");
                    // The countdown is cancelled and the attempt forgotten before the follow-up
                    // runs, so the timer stops ticking for the ended attempt.
                    CountDownTimer countDownTimer = quizActivity.quizTimer;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    quizActivity.quizAttempt = null;
                    task.invoke();
                    return unit;
                case 3:
                    ActivityCallbacks homeworkScreens = (ActivityCallbacks) context;
                    Function0 followUp = (Function0) data;
                    Intrinsics.checkNotNullParameter((JSONObject) it, "it");
                    Toast.makeText(homeworkScreens.activity, "Homework attachment saved", Toast.LENGTH_LONG).show();
                    // followUp may be null; the toast is shown either way.
                    if (followUp != null) {
                        followUp.invoke();
                    }
                    return unit;
                case 4:
                    ActivityCallbacks documentScreens = (ActivityCallbacks) context;
                    String fileName = (String) data;
                    JSONObject result = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(result, "result");
                    // The decoded bytes are held on the screens object
                    // until the document picker returns with request code 7201.
                    documentScreens.imageBytes = Base64.decode(result.getString("bytes"), Base64.NO_WRAP);
                    Activity activity = documentScreens.activity;
                    try {
                        // Asks the system for a save location with the file name as the suggested
                        // title; a .pdf suffix picks the PDF type, and any other name gets a
                        // generic binary type.
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        Intrinsics.checkNotNullParameter(fileName, "<this>");
                        intent.setType(fileName.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        activity.startActivityForResult(intent, 7201);
                        return unit;
                    } catch (Exception unused) {
                        documentScreens.imageBytes = null;
                        Toast.makeText(activity, "No document app is available", Toast.LENGTH_LONG).show();
                        return unit;
                    }
                default:
                    // Stores the name on the record under RecordWriter.NAME, then writes the
                    // record under that same name; this branch returns null, not Unit.
                    RecordWriter reportWriter = (RecordWriter) context;
                    String name = (String) data;
                    Record record = (Record) it;
                    reportWriter.getClass();
                    record.add(RecordWriter.NAME, name);
                    reportWriter.write(record, name);
                    return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Shortcut for the results-screen handler, kind 1.
     */
    public ApiResponseHandler(LinearLayout container, MainActivity activity) {
        this.kind = 1;
        this.data = container;
        this.context = activity;
    }

    /**
     * General form: the caller must pair context and data with the types that the chosen kind
     * casts to.
     */
    public ApiResponseHandler(int kind, Object context, Object data) {
        this.kind = kind;
        this.context = context;
        this.data = data;
    }
}
