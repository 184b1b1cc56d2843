/*
 * Applies the results of asynchronous school data requests to the screen, using one function
 * object whose integer kind picks the handler and whose three stored objects carry that handler's
 * context. Kind 0 merges a chat message page and sends read receipts, kind 1 builds the contact
 * picker, kind 2 fills a child's progress panel, kind 3 records a chosen child's id, and any other
 * kind opens a submission. Each handler casts owner, input and extra to the types its kind
 * expects, so the constructor call and the kind must agree. Checked JSON exceptions escape
 * unwrapped through rethrow.
 */
package app.learner.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.MainActivity;
import org.weldevo.schoolos.learner.R;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolDataCallback implements Function1 {
    /**
     * Selects the branch in invoke: 0 to 3 have their own handlers, and every other value falls to
     * the submission branch.
     */
    public final int kind;
    /**
     * These three hold per-kind context whose types depend on kind; for example, kind 0 expects
     * the activity, the chat id and the cursor the page was requested with.
     */
    public final Object owner;
    public final Object extra;
    public final Object input;

    /**
     * Takes the value before the key, unlike the other constructor, yet still stores the key in
     * input, where kind 2 and the default branch read their string id.
     */
    public SchoolDataCallback(ActivityCallbacks activityCallbacks, Object value, String key, int kind) {
        this.kind = kind;
        this.owner = activityCallbacks;
        this.extra = value;
        this.input = key;
    }

    /**
     * General form, with arguments given as owner, input, extra.
     */
    public SchoolDataCallback(Object owner, Object input, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.extra = extra;
    }

    /**
     * Runs the handler chosen by kind on the request's result and returns Unit; the result's type
     * also depends on kind.
     */
    @Override
    public final Object invoke(Object result) {
        try {
            Unit unit = Unit.INSTANCE;
            Object input = this.input;
            Object extra = this.extra;
            Object owner = this.owner;
            switch (this.kind) {
                case 0: {
                    MainActivity activity = (MainActivity) owner;
                    String chatId = (String) input;
                    String currentCursor = (String) extra;
                    JSONObject response = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(response, "page");
                    // Cleared before the screen check, so a page that arrives after the user has
                    // left the chat still ends the loading state.
                    activity.chatLoading = false;
                    LinkedHashMap messages = activity.messages;
                    // A page for a chat other than the one now open is dropped and leaves messages
                    // untouched.
                    if (Intrinsics.areEqual(activity.screen, "chat")) {
                        JSONObject peer = activity.peer;
                        String peerId = peer != null ? peer.optString("id") : null;
                        if (Intrinsics.areEqual(peerId, chatId)) {
                            JSONArray items = response.optJSONArray("messages");
                            if (items == null) {
                                items = new JSONArray();
                            }
                            JSONArray unreadIds = new JSONArray();
                            int length = items.length();
                            for (int index = 0; index < length; index++) {
                                JSONObject message = items.getJSONObject(index);
                                // Keyed by message id, so a message already loaded is replaced and
                                // keeps its original map position instead of being listed twice.
                                messages.put(message.getString("id"), message);
                                // A message counts as unread for receipts when it is addressed to
                                // the signed-in user's sub and has no readAt value.
                                if (Intrinsics.areEqual(message.optString("recipientUserId"), activity.user.optString("sub")) && message.isNull("readAt")) {
                                    unreadIds.put(message.getString("id"));
                                }
                            }
                            // The cursor is updated on an earlier-page load, or on a latest-page
                            // load only while at most 50 messages are held. Example: a refresh
                            // with cursor null after 60 messages are loaded keeps the existing
                            // earlier cursor, so paging back continues where it was.
                            if (currentCursor != null || messages.size() <= 50) {
                                String nextCursor = response.optString("nextCursor");
                                Intrinsics.checkNotNull(nextCursor);
                                // optString turns a JSON null into the text null, so that text and
                                // blank text both mean there is no earlier page.
                                if (StringsKt.isBlank(nextCursor) || nextCursor.equals("null")) {
                                    nextCursor = null;
                                }
                                activity.earlierChatCursor = nextCursor;
                            }
                            View loadEarlierButton = activity.loadEarlierButton;
                            if (loadEarlierButton != null) {
                                // The button shows only
                                // while a further cursor exists.
                                loadEarlierButton.setVisibility(activity.earlierChatCursor == null ? View.GONE : View.VISIBLE);
                            }
                            // True tells the renderer that this page holds earlier messages rather
                            // than the latest ones.
                            activity.renderChatMessages(currentCursor != null);
                            // Receipts are sent only while the activity is resumed; otherwise
                            // these messages stay unread here.
                            if (unreadIds.length() > 0 && activity.resumed) {
                                BackgroundTask task = new BackgroundTask(activity, chatId, unreadIds, 4);
                                // The receipt's answer is not needed.
                                activity.runAsync(task, done -> Unit.INSTANCE);
                            }
                            return unit;
                        }
                    }
                    return unit;
                }
                case 1: {
                    JSONObject teacher = (JSONObject) input;
                    JSONObject filter = (JSONObject) extra;
                    MainActivity activity = (MainActivity) owner;
                    JSONArray items = (JSONArray) result;
                    Intrinsics.checkNotNullParameter(items, "items");
                    // Results that arrive after the user has left the picker are ignored.
                    if (Intrinsics.areEqual(activity.screen, "teacher-picker")) {
                        IntRange range = RangesKt.until(0, items.length());
                        ArrayList contacts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                        IntIterator rangeIterator = range.iterator();
                        while (rangeIterator.hasNext()) {
                            contacts.add(items.getJSONObject(rangeIterator.nextInt()));
                        }
                        ArrayList allowed = new ArrayList<>();
                        Iterator contactIterator = contacts.iterator();
                        while (contactIterator.hasNext()) {
                            Object next = contactIterator.next();
                            JSONObject contact = (JSONObject) next;
                            // Parents may contact the school staff roles, and other users may
                            // contact teachers and fellow students. Contacts whose role is missing
                            // or not listed are dropped.
                            List<String> roles = activity.isParent() ? CollectionsKt.listOf(new String[]{"TEACHER", "PRINCIPAL", "DEPUTY", "STAFF"}) : CollectionsKt.listOf(new String[]{"TEACHER", "STUDENT"});
                            String role = contact.optString("role");
                            if (roles.contains(role)) {
                                allowed.add(next);
                            }
                        }
                        // Sorted with a comparator built from the teacher object; this sorted list
                        // feeds both the first render and the search watcher.
                        List staff = CollectionsKt.sortedWith(allowed, new IdOrderComparator(0, teacher));
                        View statusView = activity.statusView;
                        if (statusView == null) {
                            // An uninitialized view field raises the Kotlin lateinit error, so the
                            // throw after it is never reached.
                            Intrinsics.throwUninitializedPropertyAccessException("status");
                            throw null;
                        }
                        statusView.setVisibility(View.GONE);
                        // With no allowed contacts, an explanatory status and a School notices
                        // button replace the search field and the list.
                        if (staff.isEmpty()) {
                            activity.showStatus(activity.isParent() ? "No active school contacts are available. Contact your school office." : "No active teachers or fellow learners are available. Contact your school office.");
                            LinearLayout content = activity.content;
                            if (content == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("content");
                                throw null;
                            }
                            activity.addButton(content, "School notices", false, new MainActions(activity, 13));
                        } else {
                            LinearLayout searchParent = activity.content;
                            if (searchParent == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("content");
                                throw null;
                            }
                            EditText searchField = MainActivity.addInputField(activity, searchParent, activity.isParent() ? "Find school staff" : "Find a teacher or learner", 12);
                            LinearLayout listParent = activity.content;
                            if (listParent == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("content");
                                throw null;
                            }
                            LinearLayout staffList = activity.addCard(listParent, false);
                            // Draws the full list once; the watcher then redraws the same card
                            // from the same sorted list as the search text changes.
                            MainActivity.showStaffList(staffList, staff, activity, teacher, searchField, filter);
                            searchField.addTextChangedListener(new SearchWatcher(staffList, staff, activity, teacher, searchField, filter));
                        }
                    }
                    return unit;
                }
                case 2: {
                    ActivityCallbacks activityCallbacks = (ActivityCallbacks) owner;
                    LinearLayout details = (LinearLayout) extra;
                    String studentId = (String) input;
                    JSONObject data = (JSONObject) result;
                    Intrinsics.checkNotNullParameter(data, "data");
                    // getJSONObject throws when child is absent, and rethrow passes that on, which
                    // ends the handler before this method adds anything to details.
                    JSONObject child = data.getJSONObject("child");
                    Intrinsics.checkNotNull(child);
                    activityCallbacks.addChildCard(details, child, false);
                    AccessViewBuilder accessViewBuilder = activityCallbacks.ui;
                    Function1 features = activityCallbacks.features;
                    // features maps a feature name to a Boolean, and each section below appears
                    // only when its feature is on.
                    if (((Boolean) features.invoke("ATTENDANCE")).booleanValue()) {
                        activityCallbacks.addHeading(details, "Attendance");
                        List attendance = ActivityCallbacks.toObjectList(data.optJSONArray("attendance"));
                        ArrayList records = new ArrayList();
                        // Only records whose studentId equals this child's id are kept.
                        for (Object entry : attendance) {
                            if (Intrinsics.areEqual(((JSONObject) entry).optString("studentId"), studentId)) {
                                records.add(entry);
                            }
                        }
                        if (records.isEmpty()) {
                            activityCallbacks.addInfoCard(details, "No attendance recorded", "Your school’s attendance records will appear here.");
                        } else {
                            Iterator presentIterator = records.iterator();
                            int present = 0;
                            while (presentIterator.hasNext()) {
                                // The increment sits inside the condition, so only PRESENT records
                                // count, and a negative total means the int wrapped and raises
                                // ArithmeticException.
                                if (Intrinsics.areEqual(((JSONObject) presentIterator.next()).optString("status"), "PRESENT") && (present = present + 1) < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                            String presentCount = String.valueOf(present);
                            Iterator absentIterator = records.iterator();
                            int absent = 0;
                            while (absentIterator.hasNext()) {
                                // Statuses other than PRESENT and ABSENT count toward neither
                                // total. Example: 3 PRESENT, 1 ABSENT and 1 LATE give 3 and 1 from
                                // five records.
                                if (Intrinsics.areEqual(((JSONObject) absentIterator.next()).optString("status"), "ABSENT") && (absent = absent + 1) < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                            String absentCount = String.valueOf(absent);
                            accessViewBuilder.getClass();
                            LinearLayout statsRow = new LinearLayout(accessViewBuilder.context);
                            // The two stat cards sit side by
                            // side.
                            statsRow.setOrientation(LinearLayout.HORIZONTAL);
                            // Turning off baseline alignment lets each stat card size itself
                            // instead of lining up the text baselines of the two cards.
                            statsRow.setBaselineAligned(false);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.bottomMargin = accessViewBuilder.dp(14);
                            details.addView(statsRow, layoutParams);
                            accessViewBuilder.addStatCard(statsRow, presentCount, "Present records", accessViewBuilder.borderColor);
                            accessViewBuilder.addStatCard(statsRow, absentCount, "Absent records", -270125);
                            // Only the first 30 records, in the order the response lists them, get
                            // cards. Example: 45 matching records give 30 cards plus the note
                            // below.
                            for (JSONObject record : (List<JSONObject>) CollectionsKt.take(records, 30)) {
                                LinearLayout recordCard = accessViewBuilder.addCard(details, accessViewBuilder.surfaceColor);
                                StringBuilder sb = new StringBuilder();
                                String date = record.optString("date");
                                Intrinsics.checkNotNullExpressionValue(date, "optString(...)");
                                sb.append(ActivityCallbacks.formatDate(date));
                                sb.append(" · ");
                                sb.append(record.optString("period"));
                                recordCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, sb.toString(), 15.0f, 0, 8));
                                String status = record.optString("status");
                                Intrinsics.checkNotNullExpressionValue(status, "optString(...)");
                                AccessViewBuilder.addInfoChip(accessViewBuilder, recordCard, status);
                                String remarks = record.optString("remarks");
                                Intrinsics.checkNotNullExpressionValue(remarks, "optString(...)");
                                String remarksText = ActivityCallbacks.cleanText(remarks);
                                // Remarks that are blank after cleaning add no line.
                                if (StringsKt.isBlank(remarksText)) {
                                    remarksText = null;
                                }
                                if (remarksText != null) {
                                    recordCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, remarksText, 13.0f, 0, 12));
                                }
                            }
                            if (records.size() > 30) {
                                details.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, "Showing the latest 30 attendance records.", 12.0f, 0, 12));
                            }
                        }
                    }
                    if (((Boolean) features.invoke("EXAMS_GRADING")).booleanValue()) {
                        activityCallbacks.addHeading(details, "Published results");
                        List grades = ActivityCallbacks.toObjectList(data.optJSONArray("grades"));
                        ArrayList approved = new ArrayList();
                        for (Object entry : grades) {
                            JSONObject candidate = (JSONObject) entry;
                            // A grade shows only if it matches this child and is approved.
                            if (Intrinsics.areEqual(candidate.optString("studentId"), studentId) && candidate.optBoolean("approved")) {
                                approved.add(entry);
                            }
                        }
                        // The empty notice is added here, and the loop below then adds nothing.
                        if (approved.isEmpty()) {
                            activityCallbacks.addInfoCard(details, "Results are not published yet", "Approved results from your child’s school will appear here.");
                        }
                        Iterator gradeIterator = approved.iterator();
                        while (gradeIterator.hasNext()) {
                            JSONObject grade = (JSONObject) gradeIterator.next();
                            LinearLayout gradeCard = accessViewBuilder.addCard(details, accessViewBuilder.surfaceColor);
                            String subject = grade.optString("subject");
                            Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");
                            gradeCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, subject, 18.0f, 0, 8));
                            // Scores print as doubles, so a score of 42 out of 50 reads 42.0 /
                            // 50.0 points.
                            gradeCard.addView(accessViewBuilder.text(grade.optDouble("score") + " / " + grade.optDouble("maxScore") + " points", 22.0f, true, accessViewBuilder.accentColor));
                            String term = grade.optString("term");
                            String gradedAt = grade.optString("gradedAt");
                            Intrinsics.checkNotNullExpressionValue(gradedAt, "optString(...)");
                            gradeCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, term + " · " + ActivityCallbacks.formatDate(gradedAt), 12.0f, 0, 12));
                            // Guards the ratio: a maxScore of 0 would divide by zero, and a
                            // missing maxScore reads as NaN, which also fails the test. Example:
                            // 42 of 50 fills the bar to 0.84.
                            if (grade.optDouble("maxScore") > 0.0d) {
                                AccessViewBuilder.addProgressBar(accessViewBuilder, gradeCard, grade.optDouble("score") / grade.optDouble("maxScore"));
                            }
                            String gradeRemarks = grade.optString("remarks");
                            Intrinsics.checkNotNullExpressionValue(gradeRemarks, "optString(...)");
                            String gradeRemarksText = ActivityCallbacks.cleanText(gradeRemarks);
                            if (StringsKt.isBlank(gradeRemarksText)) {
                                gradeRemarksText = null;
                            }
                            if (gradeRemarksText != null) {
                                gradeCard.addView(AccessViewBuilder.textWithDefaults(accessViewBuilder, gradeRemarksText, 13.0f, 0, 12));
                            }
                        }
                    }
                    // Shown only when both progress sections are off, so the panel still explains
                    // why it has no progress data.
                    if (!((Boolean) features.invoke("ATTENDANCE")).booleanValue() && !((Boolean) features.invoke("EXAMS_GRADING")).booleanValue()) {
                        activityCallbacks.addInfoCard(details, "Your child’s school record", "Your school chooses which progress sections are shared with parents.");
                    }
                    // Each enabled feature adds an action row; the report and fees rows each pass
                    // studentId to an ApiRequest of their own kind.
                    if (((Boolean) features.invoke("QUIZZES_ASSIGNMENTS")).booleanValue()) {
                        activityCallbacks.ui.addListItem(details, "Homework for " + ActivityCallbacks.learnerName(child), "Assignments, attachments and teacher feedback", R.drawable.ic_school, new PendingAction(activityCallbacks, child, 7));
                    }
                    if (((Boolean) features.invoke("REPORT_CARDS_BASIC")).booleanValue()) {
                        activityCallbacks.ui.addListItem(details, "Download learner report", "Published assessments and term results", R.drawable.ic_school, new ApiRequest(activityCallbacks, studentId, 5));
                    }
                    if (((Boolean) features.invoke("FEE_MANAGEMENT")).booleanValue()) {
                        activityCallbacks.ui.addListItem(details, "View fees for " + ActivityCallbacks.learnerName(child), "View this child’s statement and payments", R.drawable.ic_money, new ApiRequest(activityCallbacks, studentId, 6));
                    }
                    return unit;
                }
                case 3: {
                    // The choice is written into a shared ObjectRef, so any code holding the same
                    // reference sees the chosen id.
                    Ref.ObjectRef selectedId = (Ref.ObjectRef) owner;
                    ArrayList children = (ArrayList) input;
                    ArrayList labels = (ArrayList) extra;
                    String label = (String) result;
                    Intrinsics.checkNotNullParameter(label, "it");
                    // labels and children are parallel lists. A label at index i maps to
                    // children[i]. A label not in labels gives index -1 and throws. With
                    // duplicate labels, the first one wins.
                    String id = ((JSONObject) children.get(labels.indexOf(label))).getString("id");
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    selectedId.element = id;
                    return unit;
                }
                // For any other kind, the result is only checked for null and is not used; the
                // stored learner and assignment id open the submission view.
                default: {
                    ActivityCallbacks activityCallbacks = (ActivityCallbacks) owner;
                    JSONObject learner = (JSONObject) extra;
                    String assignmentId = (String) input;
                    Intrinsics.checkNotNullParameter((JSONObject) result, "it");
                    activityCallbacks.showSubmission(learner, assignmentId);
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; the throw keyword here only satisfies the compiler's
            // return check.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
