/*
 * Packs a set of no-argument MainActivity actions into one Function0, and kind picks which one
 * runs on invoke. Kinds 0, 4, 7, 8, 9 and 10 trigger screen actions and return Unit. Kinds 1 and 3
 * return fonts, kind 2 returns a profile request, kinds 5 and 6 return inbox replies, and any
 * other kind returns the primary text color.
 */
package app.learner.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONArray;

public final class MainActivityAction implements Function0 {
    public final int kind;
    public final MainActivity activity;

    /**
     * The parameters come in the order activity then kind, which differs from the field order. The
     * kind stays fixed for the life of the object.
     */
    public MainActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            Unit unit = Unit.INSTANCE;
            MainActivity mainActivity = activity;

            switch (kind) {
                case 0: {
                    mainActivity.showAccount();
                    return unit;
                }
                case 1: {
                    return mainActivity.getResources().getFont(R.font.body_bold);
                }
                case 2: {
                    ApiClient api = mainActivity.api;
                    // A null api goes to Intrinsics.throwUninitializedPropertyAccessException. The throw null keeps the branch from falling
                    // through if that call returns.
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // The path embeds the user's sub value, so a sub of "u1" requests
                    // /users/u1/profile.
                    return api.request("/users/" + mainActivity.user.getString("sub") + "/profile");
                }
                case 3: {
                    return mainActivity.getResources().getFont(R.font.body_regular);
                }
                case 4: {
                    mainActivity.openCompose(null);
                    return unit;
                }
                case 5: {
                    ApiClient api = mainActivity.api;
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    // Kinds 5 and 6 differ only in the path. Both send a GET with no body and
                    // return the reply as a JSONArray.
                    return (JSONArray) api.executeRequest("/inbox", "GET", null);
                }
                case 6: {
                    ApiClient api = mainActivity.api;
                    if (api == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("api");
                        throw null;
                    }
                    return (JSONArray) api.executeRequest("/inbox/recipients", "GET", null);
                }
                case 7: {
                    // Leaving goes through confirmLeave, which receives the follow-up action as a
                    // MainActions of kind 24; nothing runs here directly.
                    mainActivity.confirmLeave(new MainActions(mainActivity, 24));
                    return unit;
                }
                case 8: {
                    mainActivity.handleBack();
                    return unit;
                }
                case 9: {
                    mainActivity.showMessages();
                    return unit;
                }
                case 10: {
                    Function0 retry = mainActivity.retryAction;
                    // retryAction may be unset. In that case this kind does nothing and still
                    // returns Unit.
                    if (retry != null) {
                        retry.invoke();
                    }
                    return unit;
                }
                default: {
                    // getColor returns an int, which is boxed as the Object result.
                    return mainActivity.getColor(R.color.text_primary);
                }
            }
        } catch (Throwable thrown) {
            // invoke() declares no checked exceptions, so any throwable is rethrown unchanged without
            // wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
