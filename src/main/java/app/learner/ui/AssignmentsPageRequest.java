package app.learner.ui;

public final class AssignmentsPageRequest implements I0.a_2 {
    public final ActivityCallbacks callbacks;
    public final int page;

    public AssignmentsPageRequest(ActivityCallbacks activityCallbacks, int i) {
        this.callbacks = activityCallbacks;
        this.page = i;
    }

    @Override
    public final Object b() {
        // Fetches one assignments page. page is sent as given, with no range check.
        return ApiClient.request$default(callbacks.api, "/operations/assignments?page=" + page, 6);
    }
}
