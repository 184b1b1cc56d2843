/*
 * Renders one page of assignment records for a single class into a container. Records whose
 * data.className matches the className of item become list entries that open a SubmissionTask, and
 * entries for moving to the previous or next page are added after them. The response's total
 * decides whether a next page exists, with 100 records per page. NavigationTask receives the same
 * item and the current page to move either way.
 */
package app.learner.ui;

import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.R;

public final class HomeworkPageCallback implements Function1 {
    public final ActivityCallbacks callbacks;
    public final LinearLayout container;
    public final int page;
    public final JSONObject item;

    public HomeworkPageCallback(ActivityCallbacks callbacks, LinearLayout container, int page, JSONObject item) {
        this.callbacks = callbacks;
        this.container = container;
        this.page = page;
        this.item = item;
    }

    @Override
    public final Object invoke(Object response) {
        try {
            JSONObject result = (JSONObject) response;
            Intrinsics.checkNotNullParameter(result, "result");
            JSONArray recordsArray = result.optJSONArray("records");
            ActivityCallbacks callbacks = this.callbacks;
            ArrayList<JSONObject> records = ActivityCallbacks.toObjectList(recordsArray);
            ArrayList items = new ArrayList<>();
            int recordCount = records.size();
            int itemIndex = 0;
            int recordIndex = 0;
            JSONObject item;
            while (true) {
                // The loop rereads this.item on each pass and stops once every record has been
                // checked. getJSONObject throws if a record has no data object.
                item = this.item;
                if (recordIndex >= recordCount) {
                    break;
                }
                JSONObject record = records.get(recordIndex);
                recordIndex++;
                if (Intrinsics.areEqual(record.getJSONObject("data").optString("className"), item.optString("className"))) {
                    items.add(record);
                }
            }
            boolean empty = items.isEmpty();
            LinearLayout container = this.container;
            if (empty) {
                // The empty card appears when no record on this page belongs to the class, even if
                // other pages have some. Paging entries are still added below it.
                callbacks.addInfoCard(container, "No homework on this page", "Assignments published for this class appear here.");
            }
            int itemCount = items.size();
            while (itemIndex < itemCount) {
                Object element = items.get(itemIndex);
                itemIndex++;
                JSONObject homework = (JSONObject) element;
                AccessViewBuilder ui = callbacks.ui;
                String title = homework.optString("title");
                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                String subject = homework.getJSONObject("data").optString("subject");
                String dueDate = homework.getJSONObject("data").optString("dueDate");
                Intrinsics.checkNotNullExpressionValue(dueDate, "optString(...)");
                // The subtitle joins the subject, a middle dot, "due" and the date from
                // formatDate, so an entry reads like "Maths · due " followed by that date.
                ui.addListItem(container, title, subject + " \u00b7 due " + ActivityCallbacks.formatDate(dueDate), R.drawable.ic_school,
                        new SubmissionTask(callbacks, item, homework));
            }
            int page = this.page;
            if (page > 1) {
                callbacks.ui.addListItem(container, "Previous homework", "Previous page", R.drawable.ic_back,
                        new NavigationTask(callbacks, item, page, 1));
            }
            // Pages hold 100 records. With a total of 250, page 2 covers up to 200, so "More" is
            // shown; page 3 reaches 300, so it is not. The total counts every class's records, not
            // just the matches.
            if (page * 100 < result.optInt("total")) {
                callbacks.ui.addListItem(container, "More homework", "Next page", R.drawable.ic_school,
                        new NavigationTask(callbacks, item, page, 2));
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
