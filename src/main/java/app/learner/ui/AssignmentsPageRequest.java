/*
 * Fetches one page of assignments through the ApiClient held by ActivityCallbacks and returns the
 * raw response; page goes into the query as given, so 2 requests /operations/assignments?page=2.
 */
package app.learner.ui;

import kotlin.jvm.functions.Function0;

public final class AssignmentsPageRequest implements Function0 {
    public final ActivityCallbacks callbacks;
    public final int page;

    public AssignmentsPageRequest(ActivityCallbacks callbacks, int page) {
        this.callbacks = callbacks;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        return callbacks.api.request("/operations/assignments?page=" + page);
    }
}
