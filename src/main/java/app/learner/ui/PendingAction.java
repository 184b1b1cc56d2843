/*
 * Performs one follow-up action for a JSON item, chosen by kind, using the shared
 * ActivityCallbacks screen. Document and receipt kinds build a path from the item's id and pass it
 * with a file name to runTask. Kind 2 opens an announcement detail or hands the item to
 * capabilities, and kind 4 starts fee payment. Kind 6 gives kind 8 of this same class to the
 * screen loader, so the pickup cancel POST runs as the loader's work and ActionResultHandler kind
 * 2 receives its result. Every kind returns Unit except the default branch, which returns the POST
 * response.
 */
package app.learner.ui;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.weldevo.schoolos.learner.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import screens.ScreenHost;

public final class PendingAction implements Function0 {
    /**
     * Also decides which fields json must carry: kinds 0, 1, 3 and 5, and the default branch, read
     * id with getString and throw without one.
     */
    public final int kind;
    public final ActivityCallbacks screen;
    public final JSONObject json;

    public PendingAction(ActivityCallbacks screen, JSONObject json, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.json = json;
    }

    @Override
    public final Object invoke() {
        // Checked exceptions such as a JSONException from getString leave through rethrow
        // unwrapped, although invoke does not declare them.
        try {
            Object result;
            int kind = this.kind;
            JSONObject json = this.json;
            ActivityCallbacks activityCallbacks = this.screen;
            switch (kind) {
                case 0: {
                    // Kinds 0 and 1 run the same download and differ only in their creators:
                    // ResponseHandler uses 0 for assignment attachments and 1 for submitted
                    // attachments.
                    String path = "/operations/documents/" + json.getString("id") + "/download";
                    String fileName = json.optString("fileName");
                    Intrinsics.checkNotNullExpressionValue(fileName, "optString(...)");
                    activityCallbacks.runTask(path, fileName);
                    result = Unit.INSTANCE;
                    break;
                }
                case 1: {
                    String path = "/operations/documents/" + json.getString("id") + "/download";
                    String fileName = json.optString("fileName");
                    Intrinsics.checkNotNullExpressionValue(fileName, "optString(...)");
                    activityCallbacks.runTask(path, fileName);
                    result = Unit.INSTANCE;
                    break;
                }
                case 2: {
                    AccessViewBuilder builder = activityCallbacks.ui;
                    // Only the Announcements tab gets a local detail screen built from subject and
                    // message; items from any other tab, or a null tab, go to capabilities
                    // unchanged.
                    if (Intrinsics.areEqual(activityCallbacks.selectedTab, "Announcements")) {
                        ScreenHost screenHost = activityCallbacks.screenHost;
                        String subject = json.optString("subject");
                        Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");
                        LinearLayout detail = screenHost.showScreen("message-detail", subject, "Updates");
                        ViewGroup card = builder.addCard(detail, builder.surfaceColor);
                        String message = json.optString("message");
                        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, message, 16.0f, 0, 12));
                        // The back row uses ParentMenuListener kind 15, which shows the updates
                        // screen.
                        activityCallbacks.ui.addListItem(detail, "All school updates", "Return to your notices and announcements", R.drawable.ic_back, new ParentMenuListener(activityCallbacks, 15));
                    } else {
                        activityCallbacks.capabilities.invoke(json);
                    }
                    result = Unit.INSTANCE;
                    break;
                }
                case 3: {
                    String id = json.getString("id");
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    activityCallbacks.showChild(id);
                    result = Unit.INSTANCE;
                    break;
                }
                case 4: {
                    JSONObject session = activityCallbacks.api.session;
                    // A missing session becomes an empty string here, which counts as blank and
                    // leads to the payment dialog.
                    String checkoutRef = session != null ? session.optString("parentCheckoutRef") : null;
                    if (checkoutRef == null) {
                        checkoutRef = "";
                    }
                    // A non-blank parentCheckoutRef resumes that checkout through ApiRequest
                    // instead of opening a new payment dialog.
                    if (!StringsKt.isBlank(checkoutRef)) {
                        // ApiRequest kind 1 carries the stored checkout reference as the loader's
                        // work, and ActionResultHandler kind 1 receives the outcome.
                        activityCallbacks.getLoader().load(new ApiRequest(activityCallbacks, checkoutRef, 1), new ActionResultHandler(activityCallbacks, 1));
                    } else {
                        LinearLayout dialogLayout = new LinearLayout(activityCallbacks.activity);
                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                        dialogLayout.setPadding(activityCallbacks.ui.dp(20), activityCallbacks.ui.dp(8), activityCallbacks.ui.dp(20), activityCallbacks.ui.dp(8));
                        // Outstanding balance, for example amount 15000 and amountPaid 4500.5
                        // prefill 10499.50. A fee without amountPaid has nothing paid yet.
                        double amountDue = json.optDouble("amount") - json.optDouble("amountPaid", 0.0);
                        Object[] formatArgs = {Double.valueOf(amountDue)};
                        Locale locale = Locale.US;
                        // Locale.US keeps the decimal separator a period whatever the device
                        // locale, so the prefilled amount always has the same form.
                        EditText amountField = activityCallbacks.addEditText(dialogLayout, "Amount in KES", String.format(locale, "%.2f", Arrays.copyOf(formatArgs, 1)), true);
                        JSONObject currentSession = activityCallbacks.api.session;
                        JSONObject user;
                        String email;
                        // The receipt email defaults to the signed-in user's email and is left
                        // empty when there is no session or no user object.
                        if (currentSession != null && (user = currentSession.optJSONObject("user")) != null) {
                            email = user.optString("email");
                        } else {
                            email = null;
                        }
                        EditText emailField = activityCallbacks.addEditText(dialogLayout, "Receipt email", email != null ? email : "");
                        // The same holder goes to SelectionHandler and DialogShowListener, so a
                        // choice made after the dialog opens is visible to DialogShowListener
                        // through the shared reference.
                        Ref.ObjectRef<String> channel = new Ref.ObjectRef<>();
                        // Starts as mpesa to match the preselected "M-Pesa" choice.
                        // SelectionHandler changes it when the user picks another option.
                        channel.element = "mpesa";
                        AccessViewBuilder.addChoiceRow(activityCallbacks.ui, dialogLayout, CollectionsKt.listOf(new String[]{"M-Pesa", "Card"}), "M-Pesa", new SelectionHandler(channel, 0));
                        // The positive button is created without a listener; DialogShowListener,
                        // attached before show, receives the dialog, both fields, the item,
                        // amountDue and the channel once the dialog is shown.
                        AlertDialog dialog = new AlertDialog.Builder(activityCallbacks.activity).setTitle("Pay school fees").setView(dialogLayout).setNegativeButton("Cancel", null).setPositiveButton("Continue to secure checkout", null).create();
                        dialog.setOnShowListener(new DialogShowListener(amountDue, channel, activityCallbacks, dialog, amountField, emailField, json));
                        dialog.show();
                    }
                    result = Unit.INSTANCE;
                    break;
                }
                case 5:
                    activityCallbacks.runTask("/receipts/" + json.getString("id") + "/pdf", "school-receipt.pdf");
                    result = Unit.INSTANCE;
                    break;
                case 6:
                    // Does not cancel directly: the loader runs kind 8 of this class, whose
                    // default branch posts the cancel.
                    activityCallbacks.getLoader().load(new PendingAction(activityCallbacks, json, 8), new ActionResultHandler(activityCallbacks, 2));
                    result = Unit.INSTANCE;
                    break;
                case 7:
                    // Throws NullPointerException here when json is null, before showHomework is
                    // reached.
                    Intrinsics.checkNotNull(json);
                    activityCallbacks.showHomework(json, 1);
                    result = Unit.INSTANCE;
                    break;
                default:
                    // Returns the POST response rather than Unit, so the loader's result handler
                    // can read it.
                    result = activityCallbacks.api.request("/school-life/pickups/" + json.getString("id") + "/cancel", "POST");
                    break;
            }
            return result;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the caught throwable is rethrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
