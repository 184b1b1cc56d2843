/*
 * Types 0 and 1 both show one student's submission for an assignment on the screen. Any other type
 * fetches data instead. It pages through all submissions and finds the first record whose
 * studentId and data.assignmentId match. It then fetches the assignment record and, if a record
 * matched, the full submission record, and returns both in one object.
 */
package app.learner.ui;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SubmissionLoader implements Function0 {
    public final int type;
    public final ActivityCallbacks screen;
    public final String assignmentId;
    public final JSONObject student;

    /**
     * The three-argument constructor always gives type 2, the fetching branch.
     */
    public SubmissionLoader(ActivityCallbacks screen, String assignmentId, JSONObject student) {
        this.type = 2;
        this.screen = screen;
        this.assignmentId = assignmentId;
        this.student = student;
    }

    /**
     * The type comes from the caller. Types 0 and 1 behave the same, and any other value fetches.
     */
    public SubmissionLoader(ActivityCallbacks screen, JSONObject student, String assignmentId, int type) {
        this.type = type;
        this.screen = screen;
        this.student = student;
        this.assignmentId = assignmentId;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.type) {
                case 0:
                    this.screen.showSubmission(this.student, this.assignmentId);
                    return Unit.INSTANCE;
                case 1:
                    this.screen.showSubmission(this.student, this.assignmentId);
                    return Unit.INSTANCE;
                default:
                    ApiClient api = this.screen.api;
                    int pageNumber = 1;
                    JSONArray records = new JSONArray();
                    // Collect submission pages until the reported total is reached, at most 100 pages.
                    while (true) {
                        JSONObject page = api.request("/operations/submissions?page=" + pageNumber);
                        Iterator it = ActivityCallbacks.toObjectList(page.optJSONArray("records")).iterator();
                        while (it.hasNext()) {
                            records.put((JSONObject) it.next());
                        }
                        // The total is read again from each page. With a total of 45 and 20
                        // records a page, the count goes 20, 40, 45, and the loop stops after page
                        // 3. A page with no total gives 0, so the loop stops after the first page.
                        boolean reachedTotal = records.length() >= page.optInt("total");
                        pageNumber++;
                        // pageNumber is incremented before this check, so it reaches 101 only
                        // after page 100 has been fetched.
                        if (reachedTotal || pageNumber > 100) {
                            break;
                        }
                    }

                    String assignmentId = this.assignmentId;
                    JSONObject match = null;
                    Iterator recordIterator = ActivityCallbacks.toObjectList(records).iterator();
                    while (true) {
                        if (!recordIterator.hasNext()) {
                            break;
                        }
                        JSONObject record = (JSONObject) recordIterator.next();
                        // getString on the student and getJSONObject on data throw when the id or
                        // the data object is missing, which aborts the whole lookup.
                        if (Intrinsics.areEqual(record.optString("studentId"), this.student.getString("id")) && Intrinsics.areEqual(record.getJSONObject("data").optString("assignmentId"), assignmentId)) {
                            match = record;
                            break;
                        }
                    }

                    // The assignment record is fetched even when no submission matched.
                    JSONObject withAssignment = new JSONObject().put("assignment", api.request("/operations/records/".concat(assignmentId)));
                    JSONObject submission = match;
                    if (submission != null) {
                        // The matched list record is replaced by the full record fetched by its
                        // id.
                        submission = api.request("/operations/records/" + submission.getString("id"));
                    }
                    // Putting a null value removes the key, so when nothing matched the result has
                    // no submission entry.
                    JSONObject withSubmission = withAssignment.put("submission", submission);
                    Intrinsics.checkNotNullExpressionValue(withSubmission, "put(...)");
                    return withSubmission;
            }
        } catch (Throwable throwable) {
            // Checked exceptions from the network and JSON calls leave invoke unchecked.
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
