/*
 * Serves as a one-argument MainActivity callback with two jobs chosen by kind. Kind 0 takes a test
 * and its optional result and fills the content area with the test's screen. Any other kind takes
 * a sign-in session and, if the account role fits the current mode, saves the school code and
 * session and shows the signed-in view. Both paths return Unit, and any exception is rethrown
 * unchanged.
 */
package app.learner.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONObject;

/**
 * Kind 0 renders a test's detail card; any other kind applies a signed-in session.
 */
public final class TestDetailsHandler implements Function1 {
    public final int kind;
    public final MainActivity activity;
    /**
     * Both paths use schoolCode: kind 0 passes it to the start-test task, and the other kind saves
     * it to preferences.
     */
    public final String schoolCode;

    public TestDetailsHandler(MainActivity activity, String schoolCode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.schoolCode = schoolCode;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            int kind = this.kind;
            Unit unit = Unit.INSTANCE;
            String schoolCode = this.schoolCode;
            MainActivity mainActivity = activity;
            switch (kind) {
                case 0: {
                    // The argument pairs the test in first with its result in second, and the result may be
                    // null.
                    Pair testAndResult = (Pair) argument;
                    // A null argument throws here, before either element is read.
                    Intrinsics.checkNotNullParameter(testAndResult, "<destruct>");
                    JSONObject test = (JSONObject) testAndResult.getFirst();
                    JSONObject result = (JSONObject) testAndResult.getSecond();
                    View statusView = mainActivity.statusView;
                    // statusView and content must already be set on the activity. A null one
                    // throws through throwUninitializedPropertyAccessException, named status or
                    // content.
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    // The status view is hidden before the card is drawn.
                    statusView.setVisibility(View.GONE);
                    LinearLayout content = mainActivity.content;
                    if (content == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    // The title, subtitle, instructions, result and start button go into this
                    // card. The ask and back buttons are added to content after the card.
                    LinearLayout card = mainActivity.addCard(content, true);
                    String title = test.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    card.addView(mainActivity.createText(title, 23.0f, true));
                    // For example, subject "Maths" with timeLimit 45 reads "Maths · 45 minutes". A
                    // missing timeLimit shows as 0.
                    StringBuilder sb = new StringBuilder();
                    sb.append(test.optString("subject"));
                    sb.append(" · ");
                    sb.append(test.optInt("timeLimit"));
                    sb.append(" minutes");
                    card.addView(MainActivity.createBodyText(mainActivity, sb.toString(), 0.0f, 6));
                    String rawInstructions = test.optString("instructions");
                    String instructions;
                    // optString yields the text "null" for a JSON null, so that text counts as no
                    // instructions. Otherwise StringsKt.isBlank decides whether the text is dropped.
                    if (!Intrinsics.areEqual(rawInstructions, "null")) {
                        instructions = StringsKt.isBlank(rawInstructions) ? null : rawInstructions;
                    } else {
                        instructions = null;
                    }
                    String instructionsText = instructions != null
                        ? instructions
                        : "Answer each question. Your answers save while you work. The school server controls the deadline.";
                    card.addView(MainActivity.createBodyText(mainActivity, instructionsText, 0.0f, 6));
                    // renderResult runs before the buttons are added, so the result's details sit
                    // above the start or retry button.
                    if (result != null) {
                        mainActivity.renderResult(result, card, test);
                    }
                    // With no result the card shows "Start or resume test". A result with canRetry
                    // true shows "Practise again". A result without canRetry gets no start button.
                    if (result == null || result.optBoolean("canRetry")) {
                        mainActivity.addButton(card, result == null ? "Start or resume test" : "Practise again", true, new BackgroundTask(mainActivity, schoolCode, test, 0));
                    }
                    // The ask-a-teacher button appears only when the activity reports the
                    // MESSAGING feature.
                    if (mainActivity.hasFeature("MESSAGING")) {
                        LinearLayout contentForAsk = mainActivity.content;
                        if (contentForAsk == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        mainActivity.addButton(contentForAsk, "Ask a teacher about this test", false, new ApiRequest2(mainActivity, test, 1));
                    }
                    LinearLayout contentForBack = mainActivity.content;
                    if (contentForBack == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    // The back button is added last, below every other control on this screen.
                    mainActivity.addButton(contentForBack, "Back to tests", false, new MainActions(mainActivity, 17));
                    return unit;
                }
                default: {
                    JSONObject session = (JSONObject) argument;
                    Intrinsics.checkNotNullParameter(session, "session");
                    // A session with no user object throws JSONException here, and that exception
                    // leaves through the catch below.
                    JSONObject user = session.getJSONObject("user");
                    // The expected role follows parentMode: PARENT in parent mode, STUDENT
                    // otherwise. A mismatch only shows a status message and saves nothing.
                    if (!Intrinsics.areEqual(user.optString("role"), mainActivity.parentMode ? "PARENT" : "STUDENT")) {
                        mainActivity.showStatus(mainActivity.parentMode ? "Use the parent account supplied by your school." : "Use a learner account here, or choose Parent sign in from the welcome screen.");
                    } else {
                        // The school code is saved under schoolCode before the session is stored,
                        // and selectedTab becomes Home before showSession runs.
                        mainActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("schoolCode", schoolCode).apply();
                        mainActivity.selectedTab = "Home";
                        ApiClient api = mainActivity.api;
                        if (api == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        api.saveSession(session);
                        mainActivity.showSession();
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
