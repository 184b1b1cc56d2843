/*
 * Runs one of twenty actions, selected by kind, against an ActivityCallbacks screen. Navigation
 * kinds call a show method or pass a string to the flags function and return Unit. Data kinds
 * issue GET requests through the screen's ApiClient one after another and return a JSONObject that
 * holds each response under a fixed key. Several kinds repeat an action: 0 and 8 both show the
 * parent home, 5 and 15 show updates, 10 and 16 show pickups, and 13 and 18 show the calendar. A
 * failing request ends the call through rethrow, so no partly filled object is returned.
 */
package app.learner.ui;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ParentMenuListener implements Function0 {
    /**
     * Chosen at construction and never changed; 19 and above, and any negative value, reach the
     * default branch that loads calendar events.
     */
    public final int kind;
    public final ActivityCallbacks screen;

    public ParentMenuListener(ActivityCallbacks screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    this.screen.showHomeParent();
                    return Unit.INSTANCE;
                case 1:
                    this.screen.showFees();
                    return Unit.INSTANCE;
                case 2: {
                    JSONObject json = new JSONObject();
                    ApiClient apiClient = this.screen.api;
                    // Requests run in the order children, fees, payments; if a later one throws,
                    // the earlier responses are discarded with the unfinished object.
                    JSONObject result = json.put("children", apiClient.executeRequest("/students", "GET", null)).put("fees", apiClient.executeRequest("/fees", "GET", null)).put("payments", apiClient.executeRequest("/fees/transactions", "GET", null));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
                case 3:
                    this.screen.showHome();
                    return Unit.INSTANCE;
                case 4: {
                    JSONObject result = new JSONObject().put("children", this.screen.api.executeRequest("/students", "GET", null));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
                case 5:
                    this.screen.showUpdates();
                    return Unit.INSTANCE;
                case 6:
                    this.screen.flags.invoke("chat");
                    return Unit.INSTANCE;
                case 7: {
                    JSONObject json = new JSONObject();
                    ActivityCallbacks activityCallbacks = this.screen;
                    String path;
                    // The endpoint follows the tab selected at the time of the call: Announcements
                    // reads broadcasts, and any other tab, including a null selection, reads
                    // notifications; both results land under items.
                    if (Intrinsics.areEqual(activityCallbacks.selectedTab, "Announcements")) {
                        path = "/broadcasts";
                    } else {
                        path = "/notifications";
                    }
                    JSONObject result = json.put("items", activityCallbacks.api.executeRequest(path, "GET", null));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
                case 8:
                    this.screen.showHomeParent();
                    return Unit.INSTANCE;
                case 9: {
                    JSONObject json = new JSONObject();
                    ActivityCallbacks activityCallbacks = this.screen;
                    ApiClient apiClient = activityCallbacks.api;
                    // Fees are fetched only when the FEE_MANAGEMENT feature reports true;
                    // otherwise an empty object is stored, so the result always carries a fees
                    // key. The cast assumes features returns a Boolean.
                    JSONObject result = json.put("school", apiClient.request("/settings/family")).put("children", apiClient.executeRequest("/students", "GET", null)).put("fees", ((Boolean) activityCallbacks.features.invoke("FEE_MANAGEMENT")).booleanValue() ? apiClient.request("/fees/summary") : new JSONObject());
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
                case 10:
                    this.screen.showPickups();
                    return Unit.INSTANCE;
                case 11:
                    this.screen.flags.invoke("Fees");
                    return Unit.INSTANCE;
                case 12:
                    this.screen.flags.invoke("Updates");
                    return Unit.INSTANCE;
                case 13:
                    this.screen.showCalendar();
                    return Unit.INSTANCE;
                case 14:
                    this.screen.flags.invoke("refresh");
                    return Unit.INSTANCE;
                case 15:
                    this.screen.showUpdates();
                    return Unit.INSTANCE;
                case 16:
                    this.screen.showPickups();
                    return Unit.INSTANCE;
                case 17: {
                    JSONObject json = new JSONObject();
                    ApiClient apiClient = this.screen.api;
                    JSONObject result = json.put("children", apiClient.executeRequest("/students", "GET", null)).put("records", apiClient.executeRequest("/school-life/pickups", "GET", null));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
                case 18:
                    this.screen.showCalendar();
                    return Unit.INSTANCE;
                default: {
                    JSONObject result = new JSONObject().put("events", this.screen.api.executeRequest("/calendar-events", "GET", null));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased T checks nothing, so the caught throwable is thrown again
        // unchanged; the RuntimeException return type exists only so callers can write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
