/*
 * Turns the results of MainActivity's background work back into screen changes, picking one branch
 * by the kind fixed at construction. MainActivity.runAsync pairs a task with one of these, and
 * invoke receives that task's result: a Unit, a JSONObject, a JSONArray or a String, depending on
 * the branch. Branches read and change shared activity state (user, parentMode, learnerId,
 * subjectFilter, pendingQuizId and the ApiClient session), and they append views to
 * activity.content. Kind 5 starts a task whose result goes to kind 12, and kind 11 starts one
 * whose result goes to kind 2, so sign-in and notification opt-out each run as a chain of these
 * callbacks.
 */
package app.learner.ui;

import android.app.NotificationManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback whose behaviour is fixed by kind at construction. Each branch casts result to the type it
 * expects, so pairing a kind with the wrong result type fails with ClassCastException. Kinds 0 to
 * 12 have their own branch; every other value falls through to the notices list.
 */
public final class ActivityCallback implements Function1 {
    public final int kind;
    /**
     * Activity that every branch reads and updates, and the target of each follow-up task or
     * callback a branch creates.
     */
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object result) {
        // Any Throwable from a branch, such as a JSONException from getJSONObject or put, is
        // rethrown unchanged through sneakyThrow, so checked exceptions leave invoke without being
        // wrapped.
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity activity = this.activity;
                    // Kind 0 expects the Unit result of a sign-out task, and any other result type
                    // fails this cast.
                    Unit unit = (Unit) result;
                    Intrinsics.checkNotNullParameter(unit, "it");
                    // On sign-out the two FirebaseMessaging calls run only when FirebaseApp.getApps
                    // returns a non-empty collection.
                    if (!FirebaseApp.getApps(activity).isEmpty()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                        FirebaseMessaging.getInstance().deleteToken();
                    }
                    // Live updates stop and all posted notifications are cancelled before
                    // showLogin, so nothing keeps arriving for the signed-out account.
                    activity.stopLiveUpdates();
                    activity.getSystemService(NotificationManager.class).cancelAll();
                    activity.showLogin();
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity activity = this.activity;
                    JSONObject next = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(next, "next");
                    // The conversations are applied only while chat-list is still the current
                    // screen, and a result that arrives after the user has moved on is dropped.
                    if (Intrinsics.areEqual(activity.screen, "chat-list")) {
                        activity.parseConversations(next);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    MainActivity activity = this.activity;
                    // Kind 2 uses nothing from its result and checks only that it is non-null. It
                    // is the follow-up that kind 11 chains after its request.
                    Intrinsics.checkNotNullParameter(result, "it");
                    // Unlike sign-out, these FirebaseMessaging calls run without checking
                    // FirebaseApp.getApps first.
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    FirebaseMessaging.getInstance().deleteToken();
                    activity.showStatus("Notifications disabled on this phone.");
                    return Unit.INSTANCE;
                }
                case 3: {
                    MainActivity activity = this.activity;
                    // Kind 3 handles a completed password change: live updates stop and the login
                    // screen is shown, and the status note is set last.
                    Unit unit = (Unit) result;
                    Intrinsics.checkNotNullParameter(unit, "it");
                    activity.stopLiveUpdates();
                    activity.showLogin();
                    activity.showStatus("Password changed. Sign in with your new password.");
                    return Unit.INSTANCE;
                }
                case 4: {
                    MainActivity activity = this.activity;
                    // Kind 4 uses nothing from the result. It switches to the messages screen and
                    // then sets the confirmation status.
                    Intrinsics.checkNotNullParameter(result, "it");
                    activity.showMessages();
                    activity.showStatus("Message sent to your school.");
                    return Unit.INSTANCE;
                }
                case 5: {
                    MainActivity activity = this.activity;
                    JSONObject me = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(me, "me");
                    // The fetched account is stored on the activity before the role check, so a
                    // rejected account is still left in activity.user.
                    activity.user = me;
                    // Only STUDENT and PARENT may continue. A missing role gives the empty string
                    // from optString and is rejected like any other role.
                    if (!CollectionsKt.listOf(new String[]{"STUDENT", "PARENT"}).contains(me.optString("role"))) {
                        ApiClient apiClient = activity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        // A rejected account has the client's storage cleared and its in-memory
                        // session dropped before the login screen and the explanation are shown.
                        apiClient.storage.clear();
                        apiClient.session = null;
                        activity.showLogin();
                        activity.showStatus("Please use a learner or parent account in this app.");
                    } else {
                        activity.parentMode = activity.isParent();
                        ApiClient apiClient = activity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        // The session must already exist here, because checkNotNull throws
                        // otherwise. The user and, when present, the tenant are written into it
                        // and then persisted with saveSession.
                        JSONObject session = apiClient.session;
                        Intrinsics.checkNotNull(session);
                        session.put("user", me);
                        JSONObject tenant = me.optJSONObject("tenant");
                        if (tenant != null) {
                            session.put("tenant", tenant);
                        }
                        ApiClient savingClient = activity.api;
                        if (savingClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        savingClient.saveSession(session);
                        // The required feature depends on role: PARENT_PORTAL for parents,
                        // STUDENT_PORTAL otherwise. Without it the access-blocked screen is shown
                        // and the profile load that leads to kind 12 never starts.
                        if (!activity.hasFeature(activity.isParent() ? "PARENT_PORTAL" : "STUDENT_PORTAL")) {
                            activity.showAccessBlocked();
                        } else {
                            activity.runAsync(new MainActivityAction(activity, 2), new ActivityCallback(activity, 12));
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    MainActivity activity = this.activity;
                    // Kind 6 builds the tests screen from the array of quizzes.
                    JSONArray quizzes = (JSONArray) result;
                    Intrinsics.checkNotNullParameter(quizzes, "quizzes");
                    View statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    // The status view is hidden before the tests are drawn, unlike the notices
                    // branch, which leaves it visible.
                    statusView.setVisibility(View.GONE);
                    // Every array element is copied into a list. getJSONObject throws if any
                    // element is not a JSON object.
                    IntRange range = RangesKt.until(0, quizzes.length());
                    ArrayList source = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                    IntIterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        source.add(quizzes.getJSONObject(iterator.nextInt()));
                    }
                    // An empty array gets an empty-state card and a refresh button, with no search
                    // box or subject choices.
                    if (source.isEmpty()) {
                        LinearLayout content = activity.content;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        ViewGroup card = activity.addCard(content, true);
                        card.addView(activity.createText("You're all caught up", 19.0F, true));
                        card.addView(MainActivity.createBodyText(activity,
                                "New tests will appear here when your teachers publish them.", 14.0F, 4));
                        LinearLayout contentForButton = activity.content;
                        if (contentForButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addButton(contentForButton, "Refresh tests", false, new MainTaskCallable(activity, 27));
                    } else {
                        // Subject options are built from each quiz's subject, which is empty when
                        // missing. Entries for which StringsKt.isBlank is true are left out, duplicates are
                        // removed in first-seen order, and the rest are sorted.
                        List allSubjects = CollectionsKt.listOf("All subjects");
                        ArrayList subjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(source, 10));
                        int quizCount = source.size();
                        int quizIndex = 0;
                        while (quizIndex < quizCount) {
                            Object quiz = source.get(quizIndex);
                            quizIndex++;
                            subjects.add(((JSONObject) quiz).optString("subject"));
                        }
                        ArrayList nonBlankSubjects = new ArrayList<>();
                        int subjectCount = subjects.size();
                        int subjectIndex = 0;
                        while (subjectIndex < subjectCount) {
                            Object element = subjects.get(subjectIndex);
                            subjectIndex++;
                            String subject = (String) element;
                            Intrinsics.checkNotNull(subject);
                            if (!StringsKt.isBlank(subject)) {
                                nonBlankSubjects.add(element);
                            }
                        }
                        Collection distinctList = CollectionsKt.toList(new LinkedHashSet<>(nonBlankSubjects));
                        List sortedSubjects;
                        // A list of zero or one subject needs no sorting and is copied as it is.
                        if (distinctList.size() <= 1) {
                            sortedSubjects = CollectionsKt.toList(distinctList);
                        } else {
                            Comparable[] comparables = (Comparable[]) distinctList.toArray(new Comparable[0]);
                            Intrinsics.checkNotNullParameter(comparables, "<this>");
                            if (comparables.length > 1) {
                                // Strings sort in natural order, which is case-sensitive, so
                                // "biology" sorts after "Maths".
                                Arrays.sort(comparables);
                            }
                            sortedSubjects = CollectionsKt.listOf(comparables);
                        }
                        // For quiz subjects Maths, blank, Art and Maths, the options become All
                        // subjects, Art, Maths. The fixed first entry is never sorted with the
                        // rest.
                        List options = CollectionsKt.plus(allSubjects, sortedSubjects);
                        // A saved subject filter that no longer matches any quiz is reset, so the
                        // selected value passed to addChoiceRow is always one of the options.
                        if (!options.contains(activity.subjectFilter)) {
                            activity.subjectFilter = "All subjects";
                        }
                        ViewGroup content = activity.content;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        // The count is taken before any filtering, so three quizzes give "3 class
                        // tests · Find your next challenge".
                        content.addView(MainActivity.createBodyText(activity,
                                source.size() + " class tests \u00b7 Find your next challenge", 14.0F, 4));
                        LinearLayout contentForCard = activity.content;
                        if (contentForCard == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        // Two cards are added in this order: the first holds the search box and
                        // subject choices, and the second, testList, holds the tests those
                        // controls filter.
                        LinearLayout card = activity.addCard(contentForCard, false);
                        LinearLayout contentForList = activity.content;
                        if (contentForList == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        LinearLayout testList = activity.addCard(contentForList, false);
                        AccessViewBuilder uiHelper = activity.uiHelper();
                        String initial = activity.searchText;
                        // Both handlers share the same testList and source list. Kind 0 is
                        // attached to the search box and kind 1 to the subject choices.
                        TextInputHandler callback = new TextInputHandler(activity, testList, source, 0);
                        // activity.searchText must not be null. It is put back into the new box,
                        // so the query survives a rebuild of this screen.
                        Intrinsics.checkNotNullParameter(initial, "initial");
                        EditText searchInput = new EditText(uiHelper.context);
                        searchInput.setContentDescription("Search tests");
                        searchInput.setHint("Search tests");
                        searchInput.setTextSize(15.0F);
                        searchInput.setTypeface(uiHelper.regularFont);
                        searchInput.setTextColor(uiHelper.mutedColor);
                        searchInput.setHintTextColor(-10520968);
                        searchInput.setSingleLine(true);
                        searchInput.setMinimumHeight(uiHelper.dp(52));
                        searchInput.setPadding(uiHelper.dp(16), uiHelper.dp(12), uiHelper.dp(16), uiHelper.dp(12));
                        searchInput.setBackground(uiHelper.roundedBackground(uiHelper.surfaceColor, 16));
                        // The search icon is tinted with the accent color when the drawable loads.
                        // If getDrawable returns null, the box gets no start icon.
                        Drawable iconDrawable = searchInput.getContext().getDrawable(R.drawable.ic_search);
                        if (iconDrawable != null) {
                            iconDrawable.setTint(uiHelper.accentColor);
                        }
                        searchInput.setCompoundDrawablesRelativeWithIntrinsicBounds(iconDrawable, null, null, null);
                        searchInput.setCompoundDrawablePadding(uiHelper.dp(10));
                        searchInput.setText(initial);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = uiHelper.dp(14);
                        card.addView(searchInput, params);
                        // The watcher is attached only after setText, so restoring the saved query
                        // does not fire the search handler.
                        searchInput.addTextChangedListener(new InputWatcher(1, callback));
                        AccessViewBuilder.addChoiceRow(activity.uiHelper(), card, options, activity.subjectFilter,
                                new TextInputHandler(activity, testList, source, 1));
                        // The list is drawn once here from the full source. Later redraws come
                        // from the two handlers.
                        MainActivity.showTestList(testList, source, activity);
                        LinearLayout contentForButton = activity.content;
                        if (contentForButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addButton(contentForButton, "Refresh tests", false, new MainTaskCallable(activity, 28));
                    }
                    return Unit.INSTANCE;
                }
                case 7: {
                    MainActivity activity = this.activity;
                    JSONObject page = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(page, "page");
                    // Like kind 1, the page is used only on the chat-list screen, but this branch
                    // also hides the status view first.
                    if (Intrinsics.areEqual(activity.screen, "chat-list")) {
                        View statusView = activity.statusView;
                        if (statusView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                        statusView.setVisibility(View.GONE);
                        activity.parseConversations(page);
                    }
                    return Unit.INSTANCE;
                }
                case 8: {
                    MainActivity activity = this.activity;
                    String feature = (String) result;
                    Intrinsics.checkNotNullParameter(feature, "it");
                    // Kind 8 works as a predicate: it returns hasFeature's Boolean instead of
                    // Unit, so the caller gets a real value back.
                    return activity.hasFeature(feature);
                }
                case 9: {
                    MainActivity activity = this.activity;
                    String target = (String) result;
                    Intrinsics.checkNotNullParameter(target, "target");
                    // "refresh" reloads the session and "chat" opens the chats screen. Any other
                    // string is passed to navigate unchanged.
                    if (target.equals("refresh")) {
                        activity.showSession();
                    } else if (target.equals("chat")) {
                        activity.showChats();
                    } else {
                        activity.navigate(target);
                    }
                    return Unit.INSTANCE;
                }
                case 10: {
                    MainActivity activity = this.activity;
                    JSONObject message = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(message, "message");
                    activity.openMessage(message);
                    return Unit.INSTANCE;
                }
                case 11: {
                    MainActivity activity = this.activity;
                    // Kind 11 does no null check on value. It starts ApiRequestTask kind 2 with
                    // the value, and when that task finishes, kind 2 of this class disables
                    // notifications.
                    String value = (String) result;
                    activity.runAsync(new ApiRequestTask(activity, value, 2), new ActivityCallback(activity, 2));
                    return Unit.INSTANCE;
                }
                case 12: {
                    MainActivity activity = this.activity;
                    JSONObject profile = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(profile, "profile");
                    // A missing studentProfile gives an empty learnerId. A profile without an id
                    // also gives an empty one, because optString returns the empty string for a
                    // missing key.
                    JSONObject studentProfile = profile.optJSONObject("studentProfile");
                    String learnerId;
                    if (studentProfile == null || (learnerId = studentProfile.optString("id")) == null) {
                        learnerId = "";
                    }
                    activity.learnerId = learnerId;
                    // The learner is saved into the session only when both studentProfile and a
                    // session exist. Unlike kind 5, a null session is skipped here rather than
                    // failing.
                    if (studentProfile != null) {
                        ApiClient apiClient = activity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        JSONObject session = apiClient.session;
                        if (session != null) {
                            session.put("learner", studentProfile);
                            ApiClient savingClient = activity.api;
                            if (savingClient == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            savingClient.saveSession(session);
                        }
                    }
                    if (activity.isParent()) {
                        ApiClient apiClient = activity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        JSONObject session = apiClient.session;
                        if (session != null) {
                            // Parents get the profile's children stored in the session, or an
                            // empty array when the profile has none, so the entry is an array in
                            // both cases.
                            JSONArray children = profile.optJSONArray("children");
                            session.put("children", children == null ? new JSONArray() : children);
                            ApiClient savingClient = activity.api;
                            if (savingClient == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            savingClient.saveSession(session);
                        }
                    }
                    String destination;
                    // A launch intent flagged openMessages overrides the selected tab once. The
                    // extra is removed, so a later pass through this branch uses selectedTab.
                    // Parents land on Updates and learners on Chats.
                    if (activity.getIntent().getBooleanExtra("openMessages", false)) {
                        activity.getIntent().removeExtra("openMessages");
                        destination = activity.isParent() ? "Updates" : "Chats";
                    } else {
                        destination = activity.selectedTab;
                    }
                    // Navigation happens first, then live updates start and push registration runs
                    // with false.
                    activity.navigate(destination);
                    activity.startLiveUpdates();
                    activity.registerPush(false);
                    // A quiz id held back for later is opened only for learners. It is cleared
                    // before openQuiz, so it is used once.
                    if (!activity.isParent()) {
                        String pendingQuizId = activity.pendingQuizId;
                        if (pendingQuizId != null) {
                            activity.pendingQuizId = null;
                            activity.openQuiz(pendingQuizId);
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    MainActivity activity = this.activity;
                    // The default branch renders the notices list from an array of message
                    // objects.
                    JSONArray items = (JSONArray) result;
                    Intrinsics.checkNotNullParameter(items, "items");
                    // Notices: an empty-state card is added when there are no items, then one card
                    // per item, and a refresh button that is always added. The status view is left
                    // as it is, so a note shown with the list (a message sent) stays in sight.
                    if (items.length() == 0) {
                        LinearLayout content = activity.content;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addCard(content, true)
                                .addView(MainActivity.createBodyText(activity,
                                        "No notices yet. Updates from your school will appear here.", 0.0F, 6));
                    }
                    int length = items.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject message = items.getJSONObject(index);
                        LinearLayout content = activity.content;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        LinearLayout card = activity.addCard(content, true);
                        // A message counts as received when its recipientUserId equals the
                        // signed-in user's sub. It then shows senderName, or "School office" when
                        // that is missing; otherwise it is headed "To " plus the recipient name.
                        boolean received = Intrinsics.areEqual(message.optString("recipientUserId"), activity.user.optString("sub"));
                        String correspondent;
                        if (received) {
                            correspondent = message.optString("senderName", "School office");
                        } else {
                            correspondent = "To "
                                    + message.optString("recipientName");
                        }
                        Intrinsics.checkNotNull(correspondent);
                        TextView correspondentView = activity.createText(correspondent, 13.0F, true);
                        correspondentView.setTextColor(activity.accentColor());
                        card.addView(correspondentView);
                        String subject = message.optString("subject");
                        Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");
                        card.addView(activity.createText(subject, 19.0F, true));
                        String body = message.optString("message");
                        Intrinsics.checkNotNullExpressionValue(body, "optString(...)");
                        // Each card previews at most the first 150 characters of the message body.
                        card.addView(MainActivity.createBodyText(activity, StringsKt.take(body, 150), 15.0F, 4));
                        // The label reads "Read message · new" only for a received message whose
                        // readAt is null or missing, since isNull is true in both cases. Both
                        // labels open the message through ApiRequest2 kind 2.
                        activity.addButton(card, received && message.isNull("readAt") ? "Read message \u00b7 new" : "Open message",
                                false, new ApiRequest2(activity, message, 2));
                    }
                    LinearLayout content = activity.content;
                    if (content == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    activity.addButton(content, "Refresh messages", false, new MainActions(activity, 13));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so it is not checked at run time and the original Throwable,
     * checked or not, is thrown as it is. The RuntimeException return type exists only so callers
     * can write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
