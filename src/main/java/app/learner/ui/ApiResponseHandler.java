package app.learner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.weldevo.schoolos.learner.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import reports.Record;
import reports.RecordWriter;

/**
 * One callback whose behaviour is chosen by kind. Each case casts context, data and the argument
 * to its own types, so a handler built with the wrong kind fails with ClassCastException when
 * invoke runs.
 */
public final class ApiResponseHandler implements Function1<Object, Object> {
    public final int kind;
    public final Object context;
    public final Object data;

    @Override
    public final Object invoke(Object it) {
        try {
            Unit unit = Unit.INSTANCE;
            Object context = this.context;
            Object data = this.data;
            switch (this.kind) {
                case 0:
                    MainActivity mainActivity = (MainActivity) context;
                    Function1 resultCallback = (Function1) data;
                    JSONObject jSONObject = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    // The status line is hidden before the result is passed on. If the view was
                    // never set, this throws instead of skipping the callback.
                    View view = mainActivity.statusView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    resultCallback.invoke(jSONObject);
                    return unit;
                case 1:
                    LinearLayout linearLayout = (LinearLayout) data;
                    MainActivity mainActivity2 = (MainActivity) context;
                    JSONObject jSONObject2 = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(jSONObject2, "data");
                    // The container is cleared first, so a repeated load replaces the earlier
                    // cards instead of adding to them.
                    linearLayout.removeAllViews();
                    View view2 = mainActivity2.statusView;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    view2.setVisibility(View.GONE);
                    // A missing "summary" or "attendance" object is replaced by an empty one, so
                    // the optInt reads below yield 0 instead of failing.
                    JSONObject optJSONObject = jSONObject2.optJSONObject("summary");
                    if (optJSONObject == null) {
                        optJSONObject = new JSONObject();
                    }
                    JSONObject optJSONObject2 = jSONObject2.optJSONObject("attendance");
                    if (optJSONObject2 == null) {
                        optJSONObject2 = new JSONObject();
                    }
                    int optInt = optJSONObject.optInt("totalGrades");
                    String valueOf = String.valueOf(optInt);
                    // The average is shown only once a grade is published; with 0 grades a dash is
                    // shown. optInt truncates, so an averageScore of 78.6 shows as "78%".
                    String str = optInt > 0 ? optJSONObject.optInt("averageScore") + "%" : "\u2014";
                    AccessViewBuilder uiHelper = mainActivity2.uiHelper();
                    uiHelper.getClass();
                    LinearLayout linearLayout2 = new LinearLayout(uiHelper.context);
                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout2.setBaselineAligned(false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = uiHelper.dp(14);
                    linearLayout.addView(linearLayout2, layoutParams);
                    uiHelper.addStatCard(linearLayout2, valueOf, "Published results", uiHelper.borderColor);
                    uiHelper.addStatCard(linearLayout2, str, "Average score", -270125);
                    int optInt2 = optJSONObject2.optInt("present");
                    int optInt3 = optJSONObject2.optInt("absent");
                    AccessViewBuilder uiHelper2 = mainActivity2.uiHelper();
                    LinearLayout addCard = uiHelper2.addCard(linearLayout, uiHelper2.surfaceColor);
                    addCard.addView(mainActivity2.createText("Attendance", 16.0f, true));
                    addCard.addView(MainActivity.createBodyText(mainActivity2, optInt2 + " present  \u00b7  " + optInt3 + " absent", 14.0f, 4));
                    // The total is checked before dividing. For example, 18 present and 2 absent
                    // gives a bar at 0.9.
                    int i3 = optInt3 + optInt2;
                    if (i3 > 0) {
                        AccessViewBuilder.addProgressBar(mainActivity2.uiHelper(), addCard, (double) optInt2 / i3);
                        addCard.addView(MainActivity.createBodyText(mainActivity2, "School-recorded present and absent days", 12.0f, 4));
                    } else {
                        addCard.addView(MainActivity.createBodyText(mainActivity2, "Your school has not recorded attendance yet.", 13.0f, 4));
                    }
                    JSONArray optJSONArray = jSONObject2.optJSONArray("recentGrades");
                    if (optJSONArray == null) {
                        optJSONArray = new JSONArray();
                    }
                    if (optJSONArray.length() == 0) {
                        linearLayout.addView(MainActivity.createBodyText(mainActivity2, "Your results will appear after your school publishes them.", 13.0f, 4));
                    } else {
                        linearLayout.addView(mainActivity2.createText("Recent results", 18.0f, true));
                        int length = optJSONArray.length();
                        for (int i4 = 0; i4 < length; i4++) {
                            // getJSONObject throws if an entry is not an object. That aborts
                            // rendering, and the cards already added stay on screen.
                            JSONObject jSONObject3 = optJSONArray.getJSONObject(i4);
                            AccessViewBuilder uiHelper3 = mainActivity2.uiHelper();
                            LinearLayout addCard2 = uiHelper3.addCard(linearLayout, uiHelper3.surfaceColor);
                            String optString = jSONObject3.optString("subject");
                            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                            addCard2.addView(mainActivity2.createText(optString, 16.0f, true));
                            // Both values print as doubles, for example "15.0 / 20.0 points".
                            TextView createBodyText = MainActivity.createBodyText(mainActivity2, jSONObject3.optDouble("score") + " / " + jSONObject3.optDouble("maxScore") + " points", 14.0f, 4);
                            createBodyText.setTextColor(mainActivity2.accentColor());
                            addCard2.addView(createBodyText);
                            // The bar needs a positive maxScore. A missing maxScore reads as NaN,
                            // which also fails this test, so no bar is drawn.
                            if (jSONObject3.optDouble("maxScore") > 0.0d) {
                                AccessViewBuilder.addProgressBar(mainActivity2.uiHelper(), addCard2, jSONObject3.optDouble("score") / jSONObject3.optDouble("maxScore"));
                            }
                            String optString2 = jSONObject3.optString("term");
                            Intrinsics.checkNotNull(optString2);
                            // optString returns the text "null" for a JSON null value, so that
                            // text is excluded along with whatever the first check rejects.
                            if (!StringsKt.isBlank(optString2) && !optString2.equals("null")) {
                                addCard2.addView(MainActivity.createBodyText(mainActivity2, optString2, 12.0f, 4));
                            }
                        }
                    }
                    return unit;
                case 2:
                    MainActivity mainActivity3 = (MainActivity) context;
                    Function0 task = (Function0) data;
                    Intrinsics.checkNotNullParameter(it, "it");
                    // The countdown is cancelled and the attempt cleared before the task runs, so
                    // the timer cannot keep firing for an attempt that has ended.
                    CountDownTimer countDownTimer = mainActivity3.quizTimer;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    mainActivity3.quizAttempt = null;
                    task.invoke();
                    return unit;
                case 3:
                    ActivityCallbacks parentPortalScreens = (ActivityCallbacks) context;
                    Function0 task2 = (Function0) data;
                    Intrinsics.checkNotNullParameter((JSONObject) it, "it");
                    Toast.makeText(parentPortalScreens.activity, "Homework attachment saved", Toast.LENGTH_LONG).show();
                    // The follow-up task is optional; null only skips it.
                    if (task2 != null) {
                        task2.invoke();
                    }
                    return unit;
                case 4:
                    ActivityCallbacks parentPortalScreens2 = (ActivityCallbacks) context;
                    String str2 = (String) data;
                    JSONObject jSONObject4 = (JSONObject) it;
                    Intrinsics.checkNotNullParameter(jSONObject4, "result");
                    // The decoded bytes are held on the screens object
                    // until the document picker returns with request code 7201.
                    parentPortalScreens2.imageBytes = Base64.decode(jSONObject4.getString("bytes"), Base64.NO_WRAP);
                    Activity activity = parentPortalScreens2.activity;
                    try {
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        Intrinsics.checkNotNullParameter(str2, "<this>");
                        // The match is case-sensitive: "report.pdf" gets application/pdf, while
                        // "REPORT.PDF" and other names get application/octet-stream.
                        intent.setType(str2.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
                        intent.putExtra("android.intent.extra.TITLE", str2);
                        activity.startActivityForResult(intent, 7201);
                        return unit;
                    } catch (Exception unused) {
                        parentPortalScreens2.imageBytes = null;
                        Toast.makeText(activity, "No document app is available", Toast.LENGTH_LONG).show();
                        return unit;
                    }
                default:
                    RecordWriter reportWriter = (RecordWriter) context;
                    String str3 = (String) data;
                    Record record = (Record) it;
                    reportWriter.getClass();
                    record.add(RecordWriter.NAME, str3);
                    reportWriter.write(record, str3);
                    return null;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    public ApiResponseHandler(LinearLayout linearLayout, MainActivity mainActivity) {
        this.kind = 1;
        this.data = linearLayout;
        this.context = mainActivity;
    }

    /**
     * The general constructor takes context before data. The kind-1 constructor takes the layout
     * (data) first.
     */
    public ApiResponseHandler(int i, Object obj, Object obj2) {
        this.kind = i;
        this.context = obj;
        this.data = obj2;
    }
}
