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

/**
 * Function1 callback with two behaviours chosen by constructor. type 0 is the fee student filter,
 * type 1 renders one report.
 */
public final class ReportCallback implements Function1 {
    public final int type;
    public final LinearLayout layout;
    public final ActivityCallbacks screen;
    public final Serializable primary;
    public final Serializable secondary;
    public final Object extra;

    public ReportCallback(ArrayList primary, ActivityCallbacks screen, ArrayList secondary, LinearLayout layout, JSONObject extra) {
        this.type = 0;
        this.primary = primary;
        this.screen = screen;
        this.secondary = secondary;
        this.layout = layout;
        this.extra = extra;
    }

    public ReportCallback(LinearLayout layout, ActivityCallbacks screen, String primary, String secondary, String extra) {
        this.type = 1;
        this.layout = layout;
        this.screen = screen;
        this.primary = primary;
        this.secondary = secondary;
        this.extra = extra;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            switch (this.type) {
                case 0:
                    ArrayList choices = (ArrayList) this.primary;
                    ArrayList options = (ArrayList) this.secondary;
                    JSONObject fees = (JSONObject) this.extra;
                    String choice = (String) obj;
                    Intrinsics.checkNotNullParameter(choice, "choice");
                    // choices has one leading entry with no match in options, so choice index n
                    // maps to options index n - 1. For example, choices index 2 is options index
                    // 1. Index 0 gives an empty id.
                    int indexOf = choices.indexOf(choice);
                    String studentId;
                    if (indexOf == 0) {
                        studentId = "";
                    } else {
                        studentId = ((JSONObject) options.get(indexOf - 1)).getString("id");
                        Intrinsics.checkNotNullExpressionValue(studentId, "getString(...)");
                    }
                    ActivityCallbacks callbacks = this.screen;
                    // The filter is stored before re-rendering so renderFees sees the new
                    // selection.
                    callbacks.studentFilter = studentId;
                    ActivityCallbacks.renderFees(this.layout, callbacks, fees, options);
                    break;
                default:
                    String label = (String) this.primary;
                    String detail = (String) this.secondary;
                    String extraValue = (String) this.extra;
                    JSONObject report = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(report, "report");
                    LinearLayout layoutToRefresh = this.layout;
                    // Old content is removed first, so repeated invocations replace the report
                    // instead of appending to it.
                    layoutToRefresh.removeAllViews();
                    ActivityCallbacks callbacks2 = this.screen;
                    AccessViewBuilder accessViewBuilder = callbacks2.ui;
                    // getJSONObject throws if "student" is absent; that exception leaves invoke
                    // through sneakyThrow.
                    String studentName = report.getJSONObject("student").optString("name");
                    Intrinsics.checkNotNullExpressionValue(studentName, "optString(...)");
                    TextView title2 = AccessViewBuilder.textWithDefaults(accessViewBuilder, studentName, 22.0f, 0, 8);
                    int borderColor = accessViewBuilder.surfaceColor;
                    layoutToRefresh.addView(title2);
                    ArrayList assessments = ActivityCallbacks.toObjectList(report.optJSONArray("assessments"));
                    ArrayList grades = ActivityCallbacks.toObjectList(report.optJSONArray("grades"));
                    // The placeholder card appears only when both lists are empty. The download
                    // entry below is still added in that case.
                    if (assessments.isEmpty() && grades.isEmpty()) {
                        callbacks2.addInfoCard(layoutToRefresh, "No published results", "The school has not published results for this period.");
                    }
                    for (Object item : assessments) {
                        JSONObject assessment = (JSONObject) item;
                        ViewGroup addCard = accessViewBuilder.addCard(layoutToRefresh, borderColor);
                        addCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, assessment.optString("subject") + " · " + assessment.optString("level"), 19.0f, 0, 8));
                        String strText = assessment.optString("outcome");
                        Intrinsics.checkNotNullExpressionValue(strText, "optString(...)");
                        addCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, strText, 0.0f, 0, 14));
                        String strText2 = assessment.optString("evidence");
                        Intrinsics.checkNotNullExpressionValue(strText2, "optString(...)");
                        addCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, strText2, 0.0f, 0, 14));
                        addCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, "Next steps: " + assessment.optString("feedback"), 0.0f, 0, 14));
                    }

                    for (Object item2 : grades) {
                        JSONObject grade = (JSONObject) item2;
                        ViewGroup addCard2 = accessViewBuilder.addCard(layoutToRefresh, borderColor);
                        // Scores are printed as doubles, so 18 out of 20 shows as "18.0 / 20.0".
                        addCard2.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, grade.optString("subject") + ": " + grade.optDouble("score") + " / " + grade.optDouble("maxScore"), 17.0f, 0, 8));
                    }

                    // The three strings passed in at construction go to the download request: the
                    // third as its first string argument, then label and detail.
                    callbacks2.ui.addListItem(layoutToRefresh, "Save report PDF", "Download " + label + " · " + detail, R.drawable.ic_school, new ReportTask(callbacks2, extraValue, label, detail, 1));
                    break;
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            // JSONException is a checked exception on Android and invoke cannot declare it, so it
            // is rethrown unchanged.
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is. The return type lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
