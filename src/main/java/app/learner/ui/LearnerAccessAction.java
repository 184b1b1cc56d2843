package app.learner.ui;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.LearnerAccessActivity;
import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONObject;

/**
 * Actions and lazily created values for the learner access screen, selected by mode.
 */
public final class LearnerAccessAction implements Function0 {

    public final int mode; // 0: submit, 1: cancel request, 2: reset, 3: view builder, 4: accent color, 5: muted color, 6: regular font, 7: bold font, 8: email sign-in, otherwise: submit typed code
    public final LearnerAccessActivity activity;

    public LearnerAccessAction(LearnerAccessActivity activity, int mode) {
        this.activity = activity; this.mode = mode;
    }

    @Override
    public final Object invoke() {
        return switch (mode) {
            // When MFA is required this only prompts; the typed code is submitted through the
            // default mode.
            case    0 -> { if (activity.mfaRequired) activity.showFeedback("Enter your authenticator or recovery code."); else activity.submitWithCode(null); yield Unit.INSTANCE; }
            // Cancels the pending access request.
            case    1 -> { JSONObject payload = activity.buildDeviceCredentials(); activity.runInBackground(new LearnerAccessRequestAction(activity, payload, 2), new LearnerAccessResultHandler(activity, 1)); yield Unit.INSTANCE; }
            // Clears the stored request and returns to sign-in.
            case    2 -> { activity.store.clear(); activity.showSignIn(); yield Unit.INSTANCE; }
            // Modes 3 to 7 return a value instead of Unit, so callers must cast the result for the
            // mode they use.
            case    3 -> new AccessViewBuilder(activity);
            case    4 -> activity.getColor(R.color.learner_access_accent);
            case    5 -> activity.getColor(R.color.learner_access_muted);
            case    6 -> activity.getResources().getFont(R.font.onboarding_cta);
            case    7 -> activity.getResources().getFont(R.font.onboarding_cta_semibold);
            // Opens email sign-in instead.
            case    8 -> { activity.startActivity(new Intent(activity, MainActivity.class).putExtra("emailLogin", true)); activity.finish(); yield Unit.INSTANCE; }
            // Any mode not listed, above 8 or negative, submits the typed code.
            default -> {
                // Whitespace-only input counts as blank, shows the prompt and keeps the field.
                // Otherwise the field is cleared before the trimmed code is submitted.
                String code = StringsKt.trim(activity.authCodeInput.getText().toString()).toString(); if (StringsKt.isBlank(code)) activity.showFeedback("Enter your authenticator or recovery code.");
                else { activity.authCodeInput.getText().clear(); activity.submitWithCode(code); }
                yield Unit.INSTANCE;
            }
        };
    }
}
