/*
 * Maps a numeric mode to one action on the main activity, so this one Function0 type can stand for
 * many button and callback actions. Most modes switch a tab or screen and return Unit; modes 7 and
 * 15 return color ints, and modes 18 and 28 return API responses. Modes 0, 4 and 5 do not switch
 * tabs themselves: each wraps another MainActions (modes 9, 25 and 23) and passes it to
 * confirmLeave. Mode 6 signs out locally after a best-effort logout request.
 */
package app.learner.ui;

import android.app.AlertDialog;
import android.content.Context;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class MainActions implements Function0 {
    /**
     * Selects the branch in invoke. Values 0 to 28 have their own cases, and any other value falls
     * to default, which shows tests.
     */
    public final int mode;
    public final MainActivity activity;

    public MainActions(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int mode = this.mode;
        // Used only by mode 21, as the tab for parent accounts.
        String updatesTab = "Updates";
        switch (mode) {
            case 0: {
                MainActivity main = this.activity;
                // Passes mode 9, which shows Home, to confirmLeave instead of switching tabs
                // directly.
                main.confirmLeave(new MainActions(main, 9));
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity main = this.activity;
                main.showTab("Children");
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity main = this.activity;
                main.showTab("Fees");
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity main = this.activity;
                main.showTab("Updates");
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity main = this.activity;
                // Mode 25, passed to confirmLeave, shows the Tests tab.
                main.confirmLeave(new MainActions(main, 25));
                return Unit.INSTANCE;
            }
            case 5: {
                MainActivity main = this.activity;
                // Mode 23, passed to confirmLeave, shows the Chats tab.
                main.confirmLeave(new MainActions(main, 23));
                return Unit.INSTANCE;
            }
            case 6: {
                MainActivity main = this.activity;
                // Any exception from the logout request is swallowed, so the local sign-out below
                // still runs when the server cannot be reached.
                try {
                    ApiClient api = main.api;
                    if (api == null) {
                        // An unset api field raises Kotlin's uninitialized-property exception; the
                        // throw null after it is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    api.executeRequest("/auth/logout", "POST", new JSONObject());
                } catch (Exception ignored) {
                }
                ApiClient api = main.api;
                if (api == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                // Local state is cleared in three places: the client's storage, its session, and
                // the "value" entry in the private "secure_learner_device" preferences.
                api.storage.clear();
                api.session = null;
                main.getSharedPreferences("secure_learner_device", Context.MODE_PRIVATE).edit().remove("value").apply();
                return Unit.INSTANCE;
            }
            case 7: {
                MainActivity main = this.activity;
                // Returns a boxed color int, not Unit, so callers of this mode must expect an
                // Integer.
                return main.getColor(R.color.brand_primary);
            }
            case 8: {
                MainActivity main = this.activity;
                // The search text and subject filter are reset before tests are shown, so the list
                // opens unfiltered.
                main.searchText = "";
                main.subjectFilter = "All subjects";
                main.showTests();
                return Unit.INSTANCE;
            }
            case 9: {
                MainActivity main = this.activity;
                main.showTab("Home");
                return Unit.INSTANCE;
            }
            case 10: {
                MainActivity main = this.activity;
                main.showSession();
                return Unit.INSTANCE;
            }
            case 11: {
                MainActivity main = this.activity;
                main.reload();
                return Unit.INSTANCE;
            }
            case 12: {
                MainActivity main = this.activity;
                main.showTests();
                return Unit.INSTANCE;
            }
            case 13: {
                MainActivity main = this.activity;
                main.showMessages();
                return Unit.INSTANCE;
            }
            case 14: {
                MainActivity main = this.activity;
                // Passes a null cursor, unlike mode 22, which passes earlierChatCursor.
                main.loadChatMessages(null);
                return Unit.INSTANCE;
            }
            case 15: {
                MainActivity main = this.activity;
                return main.getColor(R.color.screen_background);
            }
            case 16: {
                MainActivity main = this.activity;
                // Runs whatever action parentScreens reports as the current screen.
                main.parentScreens().getCurrentScreen().invoke();
                return Unit.INSTANCE;
            }
            case 17: {
                MainActivity main = this.activity;
                main.showTests();
                return Unit.INSTANCE;
            }
            case 18: {
                ApiClient api = this.activity.api;
                if (api == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                // The response is cast to JSONArray; any other response type raises
                // ClassCastException.
                return (JSONArray) api.executeRequest("/inbox/recipients", "GET", null);
            }
            case 19: {
                MainActivity main = this.activity;
                main.showChats();
                return Unit.INSTANCE;
            }
            case 20: {
                MainActivity main = this.activity;
                main.showChats();
                return Unit.INSTANCE;
            }
            case 21: {
                MainActivity main = this.activity;
                // Parent accounts go to Updates; all others go to Chats.
                main.showTab(!main.isParent() ? "Chats" : updatesTab);
                return Unit.INSTANCE;
            }
            case 22: {
                MainActivity main = this.activity;
                String cursor = main.earlierChatCursor;
                // Loads only when an earlier page exists. With a null cursor nothing happens.
                if (cursor != null) {
                    main.loadChatMessages(cursor);
                }
                return Unit.INSTANCE;
            }
            case 23: {
                MainActivity main = this.activity;
                main.showTab("Chats");
                return Unit.INSTANCE;
            }
            case 24: {
                MainActivity main = this.activity;
                main.showTab("Account");
                return Unit.INSTANCE;
            }
            case 25: {
                MainActivity main = this.activity;
                main.showTab("Tests");
                return Unit.INSTANCE;
            }
            case 26: {
                MainActivity main = this.activity;
                main.showMessages();
                return Unit.INSTANCE;
            }
            case 27: {
                MainActivity main = this.activity;
                // Only the Submit button has a listener, ActionClickListener; Keep working closes
                // the dialog with no action.
                new AlertDialog.Builder(main).setTitle("Submit this test?").setMessage("Your saved answers will be graded.").setNegativeButton("Keep working", null).setPositiveButton("Submit", new ActionClickListener(main)).show();
                return Unit.INSTANCE;
            }
            case 28: {
                ApiClient api = this.activity.api;
                if (api == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("api");
                    throw null;
                }
                // Returns the raw response of the live config request.
                return api.request("/live/config");
            }
            default: {
                MainActivity main = this.activity;
                main.showTests();
                return Unit.INSTANCE;
            }
        }
    }
}
