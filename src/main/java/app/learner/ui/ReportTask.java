/*
 * Builds school-life report requests for one learner, year and term. Action 0 fetches the report
 * through callbacks.api. Any other action builds the PDF path and a file name and hands both to
 * callbacks.runTask. Checked exceptions escape invoke undeclared through sneakyThrow.
 */
package app.learner.ui;

import java.net.URLEncoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReportTask implements Function0 {
    public final int action;
    public final ActivityCallbacks callbacks;
    public final String learnerId;
    public final String year;
    public final String term;

    public ReportTask(ActivityCallbacks callbacks, String learnerId, String year, String term, int action) {
        this.action = action;
        this.callbacks = callbacks;
        this.learnerId = learnerId;
        this.year = year;
        this.term = term;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.action) {
                case 0: {
                    ApiClient apiClient = this.callbacks.api;
                    // Only term is encoded, as UTF-8 form data, so "Term 1" becomes "Term+1".
                    // learnerId and year go into the URL unchanged.
                    String encodedTerm = URLEncoder.encode(this.term, "UTF-8");
                    return apiClient.request("/school-life/report/" + this.learnerId + "?year=" + this.year + "&term=" + encodedTerm);
                }
                default: {
                    String encodedTerm = URLEncoder.encode(this.term, "UTF-8");
                    String path = "/school-life/report/" + this.learnerId + "/pdf?year=" + this.year + "&term=" + encodedTerm;
                    // The name is built from year alone, so the PDFs for different terms of one
                    // year get the same file name.
                    String fileName = "learner-report-" + this.year + ".pdf";
                    this.callbacks.runTask(path, fileName);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
