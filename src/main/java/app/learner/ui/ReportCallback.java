/*
 * Provides a Function1 with two behaviors, chosen by constructor. Type 0 handles a learner choice
 * in the fee filter: it maps the chosen label to a learner id, stores it as the screen's
 * studentFilter, and re-renders the fees. Type 1 receives a report JSON and rebuilds the layout: a
 * name header, an info card when nothing is published, one card per assessment and per grade, then
 * a PDF download item. The loosely typed primary, secondary and extra fields are cast back in
 * invoke according to the type.
 */
package app.learner.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONObject;
import org.weldevo.schoolos.learner.R;

public final class ReportCallback implements Function1 {
    public final int type;
    public final LinearLayout layout;
    public final ActivityCallbacks screen;
    /**
     * Holds the choice labels for type 0 and the year for type 1.
     */
    public final Serializable primary;
    /**
     * Holds the learner objects for type 0 and the term for type 1.
     */
    public final Serializable secondary;
    /**
     * Holds the fees object for type 0 and the learner id for type 1.
     */
    public final Object extra;

    /**
     * Builds the type 0 fee-filter handler.
     */
    public ReportCallback(ArrayList choices, ActivityCallbacks screen, ArrayList learners, LinearLayout layout, JSONObject fees) {
        this.type = 0;
        this.primary = choices;
        this.screen = screen;
        this.secondary = learners;
        this.layout = layout;
        this.extra = fees;
    }

    /**
     * Builds the type 1 report renderer.
     */
    public ReportCallback(LinearLayout layout, ActivityCallbacks screen, String year, String term, String learnerId) {
        this.type = 1;
        this.layout = layout;
        this.screen = screen;
        this.primary = year;
        this.secondary = term;
        this.extra = learnerId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        try {
            switch (this.type) {
                case 0:
                    ArrayList choices = (ArrayList) this.primary;
                    ArrayList learners = (ArrayList) this.secondary;
                    JSONObject fees = (JSONObject) this.extra;
                    String choice = (String) value;
                    Intrinsics.checkNotNullParameter(choice, "choice");
                    // choices has one leading entry with no match in learners, so choice index n
                    // maps to learners index n - 1. For example, choices index 2 is learners index
                    // 1. Index 0 gives an empty id.
                    int choiceIndex = choices.indexOf(choice);
                    String studentId;
                    if (choiceIndex == 0) {
                        studentId = "";
                    } else {
                        studentId = ((JSONObject) learners.get(choiceIndex - 1)).getString("id");
                        Intrinsics.checkNotNullExpressionValue(studentId, "getString(...)");
                    }
                    ActivityCallbacks callbacks = this.screen;
                    // The filter is stored on the screen before renderFees runs. Picking the
                    // leading choice stores an empty id.
                    callbacks.studentFilter = studentId;
                    ActivityCallbacks.renderFees(this.layout, callbacks, fees, learners);
                    break;
                default:
                    String year = (String) this.primary;
                    String term = (String) this.secondary;
                    String learnerId = (String) this.extra;
                    JSONObject report = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(report, "report");
                    LinearLayout layoutToRefresh = this.layout;
                    // Earlier content is removed first, so showing a second report replaces the
                    // first instead of stacking under it.
                    layoutToRefresh.removeAllViews();
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder accessViewBuilder = screen.ui;
                    // getJSONObject throws when the report has no student object; a missing name
                    // gives an empty string.
                    String studentName = report.getJSONObject("student").optString("name");
                    Intrinsics.checkNotNullExpressionValue(studentName, "optString(...)");
                    TextView nameView = AccessViewBuilder.textWithDefaults(accessViewBuilder, studentName, 22.0f, 0, 8);
                    // The surface color is read once and used for every assessment and grade card.
                    int cardColor = accessViewBuilder.surfaceColor;
                    layoutToRefresh.addView(nameView);
                    ArrayList assessments = ActivityCallbacks.toObjectList(report.optJSONArray("assessments"));
                    ArrayList grades = ActivityCallbacks.toObjectList(report.optJSONArray("grades"));
                    // The info card appears only when both lists are empty, and the download item
                    // below is still added.
                    if (assessments.isEmpty() && grades.isEmpty()) {
                        screen.addInfoCard(layoutToRefresh, "No published results", "The school has not published results for this period.");
                    }
                    for (Object item : assessments) {
                        JSONObject assessment = (JSONObject) item;
                        ViewGroup assessmentCard = accessViewBuilder.addCard(layoutToRefresh, cardColor);
                        // Builds the heading as subject, a middle dot, then level; a missing key
                        // contributes an empty string.
                        assessmentCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, assessment.optString("subject") + " · " + assessment.optString("level"), 19.0f, 0, 8));
                        String outcome = assessment.optString("outcome");
                        Intrinsics.checkNotNullExpressionValue(outcome, "optString(...)");
                        assessmentCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, outcome, 0.0f, 0, 14));
                        String evidence = assessment.optString("evidence");
                        Intrinsics.checkNotNullExpressionValue(evidence, "optString(...)");
                        assessmentCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, evidence, 0.0f, 0, 14));
                        // A missing feedback value leaves just "Next steps: ".
                        assessmentCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, "Next steps: " + assessment.optString("feedback"), 0.0f, 0, 14));
                    }

                    for (Object gradeItem : grades) {
                        JSONObject grade = (JSONObject) gradeItem;
                        ViewGroup gradeCard = accessViewBuilder.addCard(layoutToRefresh, cardColor);
                        // Shows a line such as "Maths: 14.0 / 20.0" for score 14 and maxScore 20.
                        // optDouble returns NaN for a missing key, so an absent score shows as
                        // "NaN".
                        gradeCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, grade.optString("subject") + ": " + grade.optDouble("score") + " / " + grade.optDouble("maxScore"), 17.0f, 0, 8));
                    }

                    // The three strings passed in at construction go to the download request: the
                    // third as its first string argument, then year and term.
                    screen.ui.addListItem(layoutToRefresh, "Save report PDF", "Download " + year + " · " + term, R.drawable.ic_school, new ReportTask(screen, learnerId, year, term, 1));
                    break;
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            // Checked exceptions from the JSON calls leave invoke unchecked.
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
