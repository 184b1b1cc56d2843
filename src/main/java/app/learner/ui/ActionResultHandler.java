/*
 * Reacts to the value an asynchronous parent action hands back, and kind picks which of six
 * reactions invoke runs against the shared ActivityCallbacks screen. The two payment cases share
 * state through the stored session. Starting a checkout saves its reference there and redraws
 * fees. A later status result of CONFIRMED or FAILED removes that reference before the dialog
 * appears. Pickup results redraw the pickup list, and a tab result stores the tab before redrawing
 * updates. Any exception thrown inside invoke, checked or not, leaves it unchanged through
 * rethrow.
 */
package app.learner.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Handles the results of parent actions (tab change, payment check, pickup codes, checkout, documents)
public final class ActionResultHandler implements Function1 {

    /**
     * Picks the reaction: 0 stores a tab name, 1 reads a payment status, 2 redraws pickups, 3
     * shows a new pickup code, 4 opens a checkout link, and any other value shows a saved-document
     * toast. value must have the type that the chosen case casts it to.
     */
    public final int kind;
    public final ActivityCallbacks screen;

    public ActionResultHandler(ActivityCallbacks screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (kind) {
                case 0: {
                    ActivityCallbacks screen = this.screen;
                    String tab = (String) value;
                    // The tab is stored before showUpdates runs, so the redraw sees the new tab.
                    screen.selectedTab = tab;
                    screen.showUpdates();
                    break;
                }
                case 1: {
                    ActivityCallbacks screen = this.screen;
                    JSONObject result = (JSONObject) value;
                    String status = result.optString("status");
                    // Only a final status clears the saved checkout reference. Any other status,
                    // such as a pending one, leaves it in the session.
                    if (Intrinsics.areEqual(status, "CONFIRMED") || Intrinsics.areEqual(status, "FAILED")) {
                        JSONObject session = screen.api.session;
                        if (session != null) {
                            session.remove("parentCheckoutRef");
                            screen.api.saveSession(session);
                        }
                    }
                    screen.showFees();
                    // The title has three outcomes but the message has two, so FAILED and any
                    // unrecognised status share the same warning text.
                    new AlertDialog.Builder(screen.activity).setTitle(Intrinsics.areEqual(status, "CONFIRMED") ? "Payment confirmed" : (Intrinsics.areEqual(status, "FAILED") ? "Payment was not completed" : "Payment is still pending")).setMessage(Intrinsics.areEqual(status, "CONFIRMED") ? "Your school balance and receipt have been updated." : "The provider has not confirmed a successful payment. Check again before starting another payment.").setPositiveButton("OK", null).show();
                    break;
                }
                case 2: {
                    ActivityCallbacks screen = this.screen;
                    screen.showPickups();
                    break;
                }
                case 3: {
                    ActivityCallbacks screen = this.screen;
                    JSONObject pickup = (JSONObject) value;
                    screen.showPickups();
                    new AlertDialog.Builder(screen.activity).setTitle("Pickup code: " + pickup.getString("code")).setMessage("Give this code only to " + pickup.optString("collectorName") + ". Staff must check their identity. Expires " + pickup.optString("expiresAt") + ".").setPositiveButton("Done", null).show();
                    break;
                }
                case 4: {
                    ActivityCallbacks screen = this.screen;
                    JSONObject checkout = (JSONObject) value;
                    // getString throws JSONException when the key is absent, and rethrow carries
                    // it out of invoke unchanged.
                    Uri url = Uri.parse(checkout.getString("authorization_url"));
                    // Only open checkout links served over https from the payment provider
                    if (!Intrinsics.areEqual(url.getScheme(), "https") || !Intrinsics.areEqual(url.getHost(), "checkout.paystack.com")) {
                        // A rejected link stops here, so neither the session nor the fee view
                        // changes.
                        Toast.makeText(screen.activity, "The payment link could not be verified", Toast.LENGTH_LONG).show();
                        break;
                    }
                    JSONObject session = screen.api.session;
                    if (session != null) {
                        // The reference is saved before the browser opens. Case 1 removes it once
                        // a confirmed or failed status comes back.
                        session.put("parentCheckoutRef", checkout.getString("reference"));
                        screen.api.saveSession(session);
                    }
                    screen.showFees();
                    // startActivity throws when no app can view the URL. The catch turns that into
                    // a toast instead of letting it escape.
                    try { screen.activity.startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception e) { Toast.makeText(screen.activity, "Install a browser to open secure checkout", Toast.LENGTH_LONG).show(); }
                    break;
                }
                default: {
                    ActivityCallbacks screen = this.screen;
                    Toast.makeText(screen.activity, "Document saved", Toast.LENGTH_LONG).show();
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions pass through invoke unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
