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
 * Callback whose behaviour is fixed by kind at construction. Each branch casts obj to the type it
 * expects, so pairing a kind with the wrong result type fails with ClassCastException. Kinds 0 to
 * 12 have their own branch; every other value falls through to the notices list.
 */
public final class ActivityCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any exception from a branch, checked or not, is rethrown unchanged rather than wrapped.
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity activity = this.activity;
                    Unit unit = (Unit) obj;
                    Intrinsics.checkNotNullParameter(unit, "it");
                    // On sign-out the two FirebaseMessaging calls run only when FirebaseApp.getApps
                    // returns a non-empty collection.
                    if (!FirebaseApp.getApps(activity).isEmpty()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                        FirebaseMessaging.getInstance().deleteToken();
                    }
                    // Live updates stop and all of this app's notifications are cancelled before
                    // the login screen appears, so nothing from the signed-out session is left
                    // running or showing.
                    activity.stopLiveUpdates();
                    activity.getSystemService(NotificationManager.class).cancelAll();
                    activity.showLogin();
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity activity = this.activity;
                    JSONObject next = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(next, "next");
                    // Applied only while the chat list is still the current screen; a page that
                    // arrives after the user has moved elsewhere is dropped.
                    if (Intrinsics.areEqual(activity.screen, "chat-list")) {
                        activity.parseConversations(next);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(obj, "it");
                    // Unlike sign-out, these FirebaseMessaging calls run without checking
                    // FirebaseApp.getApps first.
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    FirebaseMessaging.getInstance().deleteToken();
                    activity.showStatus("Notifications disabled on this phone.");
                    return Unit.INSTANCE;
                }
                case 3: {
                    MainActivity activity = this.activity;
                    Unit unit = (Unit) obj;
                    Intrinsics.checkNotNullParameter(unit, "it");
                    // Live updates stop before the login screen is shown, as on sign-out, but
                    // notifications are left in place here.
                    activity.stopLiveUpdates();
                    activity.showLogin();
                    activity.showStatus("Password changed. Sign in with your new password.");
                    return Unit.INSTANCE;
                }
                case 4: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(obj, "it");
                    activity.showMessages();
                    activity.showStatus("Message sent to your school.");
                    return Unit.INSTANCE;
                }
                case 5: {
                    MainActivity activity = this.activity;
                    JSONObject me = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(me, "me");
                    // The fetched profile is kept on the activity even when the role is rejected
                    // below.
                    activity.user = me;
                    // Only the exact, case-sensitive roles STUDENT and PARENT may use the app. A
                    // missing role reads as an empty string and is rejected.
                    if (!CollectionsKt.listOf(new String[]{"STUDENT", "PARENT"}).contains(me.optString("role"))) {
                        ApiClient apiClient = activity.api;
                        if (apiClient == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        // Both stored data and the in-memory session are cleared, so the rejected
                        // account is not resumed on the next start.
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
                        // A session must already exist at this point; the fresh profile replaces
                        // its user.
                        JSONObject session = apiClient.session;
                        Intrinsics.checkNotNull(session);
                        session.put("user", me);
                        // The tenant is overwritten only when the profile carries one; otherwise
                        // the stored tenant stays.
                        JSONObject tenant = me.optJSONObject("tenant");
                        if (tenant != null) {
                            session.put("tenant", tenant);
                        }
                        ApiClient apiClient2 = activity.api;
                        if (apiClient2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        // Saved before the feature check, so the refreshed user and tenant persist
                        // even when access is then blocked.
                        apiClient2.saveSession(session);
                        // Parents need PARENT_PORTAL; everyone else needs STUDENT_PORTAL.
                        if (!activity.hasFeature(activity.isParent() ? "PARENT_PORTAL" : "STUDENT_PORTAL")) {
                            activity.showAccessBlocked();
                        } else {
                            // Loads the profile in the background, and kind 12 of this class
                            // handles the result.
                            activity.runAsync(new MainActivityAction(activity, 2), new ActivityCallback(activity, 12));
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    MainActivity activity = this.activity;
                    JSONArray quizzes = (JSONArray) obj;
                    Intrinsics.checkNotNullParameter(quizzes, "quizzes");
                    // Quiz list: the status view is set first, then either an empty-state card or
                    // the filters and list are added to content.
                    View view = activity.statusView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    IntRange range = RangesKt.until(0, quizzes.length());
                    // The JSONArray is copied into a list so the search and subject handlers below
                    // can share it.
                    ArrayList source = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                    IntIterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        source.add(quizzes.getJSONObject(iterator.nextInt()));
                    }
                    if (source.isEmpty()) {
                        LinearLayout linearLayout = activity.content;
                        if (linearLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        ViewGroup addCard = activity.addCard(linearLayout, true);
                        addCard.addView(activity.createText("You're all caught up", 19.0F, true));
                        addCard.addView(MainActivity.createBodyText(activity,
                                "New tests will appear here when your teachers publish them.", 14.0F, 4));
                        LinearLayout linearLayout2 = activity.content;
                        if (linearLayout2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addButton(linearLayout2, "Refresh tests", false, new MainTaskCallable(activity, 27));
                    } else {
                        // Subject options are built from each quiz's subject, which is empty when
                        // missing. Entries for which StringsKt.isBlank is true are left out, duplicates are
                        // removed in first-seen order, and the rest are sorted.
                        List allSubjects = CollectionsKt.listOf("All subjects");
                        ArrayList subjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(source, 10));
                        int size = source.size();
                        int index = 0;
                        while (index < size) {
                            Object quiz = source.get(index);
                            index++;
                            subjects.add(((JSONObject) quiz).optString("subject"));
                        }
                        ArrayList nonBlankSubjects = new ArrayList<>();
                        int size2 = subjects.size();
                        int index2 = 0;
                        while (index2 < size2) {
                            Object element = subjects.get(index2);
                            index2++;
                            String subject = (String) element;
                            Intrinsics.checkNotNull(subject);
                            if (!StringsKt.isBlank(subject)) {
                                nonBlankSubjects.add(element);
                            }
                        }
                        Collection distinctList = CollectionsKt.toList(new LinkedHashSet<>(nonBlankSubjects));
                        List sortedSubjects;
                        // With zero or one distinct subject there is nothing to sort.
                        if (distinctList.size() <= 1) {
                            sortedSubjects = CollectionsKt.toList(distinctList);
                        } else {
                            Comparable[] comparables = (Comparable[]) distinctList.toArray(new Comparable[0]);
                            Intrinsics.checkNotNullParameter(comparables, "<this>");
                            if (comparables.length > 1) {
                                // Natural String order is case-sensitive, so "Zoology" sorts
                                // before "art".
                                Arrays.sort(comparables);
                            }
                            sortedSubjects = CollectionsKt.listOf(comparables);
                        }
                        List options = CollectionsKt.plus(allSubjects, sortedSubjects);
                        // A filter kept from an earlier visit that matches none of the current
                        // options falls back to "All subjects".
                        if (!options.contains(activity.subjectFilter)) {
                            activity.subjectFilter = "All subjects";
                        }
                        ViewGroup viewGroup = activity.content;
                        if (viewGroup == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        viewGroup.addView(MainActivity.createBodyText(activity,
                                source.size() + " class tests \u00b7 Find your next challenge", 14.0F, 4));
                        LinearLayout linearLayout3 = activity.content;
                        if (linearLayout3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        // The search field and subject choices share one card. testList is a
                        // separate card below it, and both handlers are given it to redraw.
                        LinearLayout card = activity.addCard(linearLayout3, false);
                        LinearLayout linearLayout4 = activity.content;
                        if (linearLayout4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        LinearLayout testList = activity.addCard(linearLayout4, false);
                        AccessViewBuilder uiHelper = activity.uiHelper();
                        String initial = activity.searchText;
                        TextInputHandler callback = new TextInputHandler(activity, testList, source, 0);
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
                        Drawable iconDrawable = searchInput.getContext().getDrawable(R.drawable.ic_search);
                        if (iconDrawable != null) {
                            iconDrawable.setTint(uiHelper.accentColor);
                        }
                        searchInput.setCompoundDrawablesRelativeWithIntrinsicBounds(iconDrawable, null, null, null);
                        searchInput.setCompoundDrawablePadding(uiHelper.dp(10));
                        // The saved search is restored before the watcher is attached, so setting
                        // it does not fire the callback.
                        searchInput.setText(initial);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = uiHelper.dp(14);
                        card.addView(searchInput, params);
                        searchInput.addTextChangedListener(new InputWatcher(1, callback));
                        AccessViewBuilder.addChoiceRow(activity.uiHelper(), card, options, activity.subjectFilter,
                                new TextInputHandler(activity, testList, source, 1));
                        // Draws the list once up front; later redraws come from the search and
                        // subject handlers.
                        MainActivity.showTestList(testList, source, activity);
                        LinearLayout linearLayout5 = activity.content;
                        if (linearLayout5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addButton(linearLayout5, "Refresh tests", false, new MainTaskCallable(activity, 28));
                    }
                    return Unit.INSTANCE;
                }
                case 7: {
                    MainActivity activity = this.activity;
                    JSONObject page = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(page, "page");
                    // Same as kind 1, but the status view is also changed, and only while the chat
                    // list is current.
                    if (Intrinsics.areEqual(activity.screen, "chat-list")) {
                        View view2 = activity.statusView;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                        view2.setVisibility(View.GONE);
                        activity.parseConversations(page);
                    }
                    return Unit.INSTANCE;
                }
                case 8: {
                    MainActivity activity = this.activity;
                    String it = (String) obj;
                    Intrinsics.checkNotNullParameter(it, "it");
                    // Returns the feature check itself, so this kind serves as a yes/no test on a
                    // feature name.
                    return activity.hasFeature(it);
                }
                case 9: {
                    MainActivity activity = this.activity;
                    String target = (String) obj;
                    Intrinsics.checkNotNullParameter(target, "target");
                    // "refresh" reloads the session and "chat" opens the chat list. Any other
                    // target is passed straight to navigate.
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
                    JSONObject message = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(message, "message");
                    activity.openMessage(message);
                    return Unit.INSTANCE;
                }
                case 11: {
                    MainActivity activity = this.activity;
                    String value = (String) obj;
                    // Runs ApiRequestTask kind 2 with value in the background, and kind 2 of this
                    // class handles the result.
                    activity.runAsync(new ApiRequestTask(activity, value, 2), new ActivityCallback(activity, 2));
                    return Unit.INSTANCE;
                }
                case 12: {
                    MainActivity activity = this.activity;
                    JSONObject profile = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(profile, "profile");
                    JSONObject studentProfile = profile.optJSONObject("studentProfile");
                    String learnerId;
                    // learnerId is empty when the profile has no studentProfile.
                    if (studentProfile == null || (learnerId = studentProfile.optString("id")) == null) {
                        learnerId = "";
                    }
                    activity.learnerId = learnerId;
                    // The learner profile goes into the session only when present, and the session
                    // is saved at once.
                    if (studentProfile != null) {
                        ApiClient apiClient4 = activity.api;
                        if (apiClient4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        JSONObject session = apiClient4.session;
                        if (session != null) {
                            session.put("learner", studentProfile);
                            ApiClient apiClient5 = activity.api;
                            if (apiClient5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            apiClient5.saveSession(session);
                        }
                    }
                    if (activity.isParent()) {
                        ApiClient apiClient6 = activity.api;
                        if (apiClient6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("api");
                            throw null;
                        }
                        JSONObject session = apiClient6.session;
                        if (session != null) {
                            // For parents a missing children list is stored as an empty array, so
                            // an older list in the session does not remain.
                            JSONArray optJSONArray = profile.optJSONArray("children");
                            session.put("children", optJSONArray == null ? new JSONArray() : optJSONArray);
                            ApiClient apiClient7 = activity.api;
                            if (apiClient7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("api");
                                throw null;
                            }
                            apiClient7.saveSession(session);
                        }
                    }
                    String destination;
                    if (activity.getIntent().getBooleanExtra("openMessages", false)) {
                        // The extra is removed once read, so later calls see false and fall back
                        // to selectedTab.
                        activity.getIntent().removeExtra("openMessages");
                        // Opening from a message goes to Updates for parents and to Chats for
                        // learners.
                        destination = activity.isParent() ? "Updates" : "Chats";
                    } else {
                        destination = activity.selectedTab;
                    }
                    activity.navigate(destination);
                    activity.startLiveUpdates();
                    activity.registerPush(false);
                    // For learners a pending quiz opens once, because the field is cleared before
                    // openQuiz. For parents it stays set.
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
                    JSONArray items = (JSONArray) obj;
                    Intrinsics.checkNotNullParameter(items, "items");
                    // Notices: an empty-state card is added when there are no items, then one card
                    // per item, and a refresh button that is always added. The status view is left
                    // as it is, so a note shown with the list (a message sent) stays in sight.
                    if (items.length() == 0) {
                        LinearLayout linearLayout6 = activity.content;
                        if (linearLayout6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        activity.addCard(linearLayout6, true)
                                .addView(MainActivity.createBodyText(activity,
                                        "No notices yet. Updates from your school will appear here.", 0.0F, 6));
                    }
                    int length = items.length();
                    for (int i15 = 0; i15 < length; i15++) {
                        JSONObject message = items.getJSONObject(i15);
                        LinearLayout linearLayout7 = activity.content;
                        if (linearLayout7 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("content");
                            throw null;
                        }
                        LinearLayout card = activity.addCard(linearLayout7, true);
                        // A notice counts as received when its recipientUserId equals the
                        // signed-in user's sub. Received notices show the sender, with "School
                        // office" when senderName is absent; sent ones show "To " and the
                        // recipient name.
                        boolean received = Intrinsics.areEqual(message.optString("recipientUserId"), activity.user.optString("sub"));
                        String hintOrContent;
                        if (received) {
                            hintOrContent = message.optString("senderName", "School office");
                        } else {
                            hintOrContent = "To "
                                    + message.optString("recipientName");
                        }
                        Intrinsics.checkNotNull(hintOrContent);
                        TextView createText = activity.createText(hintOrContent, 13.0F, true);
                        createText.setTextColor(activity.accentColor());
                        card.addView(createText);
                        String subject = message.optString("subject");
                        Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");
                        card.addView(activity.createText(subject, 19.0F, true));
                        String body = message.optString("message");
                        Intrinsics.checkNotNullExpressionValue(body, "optString(...)");
                        card.addView(MainActivity.createBodyText(activity, StringsKt.take(body, 150), 15.0F, 4));
                        // Marked new only for received notices whose readAt is missing or JSON
                        // null; isNull is true in both cases.
                        activity.addButton(card, received && message.isNull("readAt") ? "Read message \u00b7 new" : "Open message",
                                false, new ApiRequest2(activity, message, 2));
                    }
                    LinearLayout linearLayout8 = activity.content;
                    if (linearLayout8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    activity.addButton(linearLayout8, "Refresh messages", false, new MainActions(activity, 13));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is rethrown as is. The
     * RuntimeException return type only lets callers write throw sneakyThrow(...); the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
