package app.learner.ui;

import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import org.weldevo.schoolos.learner.R;

// Renders a dashboard section from the server response
public final class DashboardSectionRenderer implements Function1 {

    /**
     * kind picks the section that invoke draws: 0 fees, 1 children, 2 school updates, 3 overview,
     * 4 pickups, any other value the calendar. obj must be that section's response JSONObject.
     */
    public final int kind;
    public final ActivityCallbacks screen;
    public final LinearLayout container;

    public DashboardSectionRenderer(ActivityCallbacks screen, LinearLayout container, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.container = container;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (kind) {
                case 0: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) obj;
                    ArrayList<JSONObject> learners = ActivityCallbacks.toObjectList(data.getJSONArray("children"));
                    // Clear a filter that names no learner in this response, such as one left from
                    // an earlier response, so it falls back to "All children".
                    if (learners.isEmpty() || !learners.stream().anyMatch(x -> Intrinsics.areEqual(x.optString("id"), screen.studentFilter))) screen.studentFilter = "";
                    List<String> options = CollectionsKt.listOf("All children");
                    List<String> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(learners, 10));
                    for (final JSONObject learner : learners) values.add(ActivityCallbacks.learnerName(learner) + " · " + learner.optString("admissionNumber"));
                    options = CollectionsKt.plus(options, values);
                    // Option 0 is "All children", so a learner's option sits one past its index
                    int selected = StringsKt.isBlank(screen.studentFilter) ? 0 : IntStream.range(0, learners.size()).filter(x -> Intrinsics.areEqual(learners.get(x).optString("id"), screen.studentFilter)).findFirst().orElse(-1) + 1;
                    final LinearLayout feeBox = new LinearLayout(screen.activity);
                    feeBox.setOrientation(LinearLayout.VERTICAL);
                    // The choice callback gets feeBox so a new selection can redraw only the fee
                    // breakdown under the choice row.
                    AccessViewBuilder.addChoiceRow(screen.ui, container, options, options.get(selected), new ReportCallback((ArrayList) options, screen, learners, feeBox, data));
                    container.addView(feeBox);
                    // Render fee breakdown
                    ActivityCallbacks.renderFees(feeBox, screen, data, learners);
                    break;
                }
                case 1: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) obj;
                    JSONObject profile = screen.api.session;
                    if (profile != null) {
                        // The cached profile takes the fresh children list before it is read back
                        // on the next line.
                        profile.put("children", data.getJSONArray("children"));
                        screen.api.saveSession(profile);
                    }
                    // Children come from the cached profile rather than the response, so with no
                    // cached profile the response's list isn't drawn.
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList((screen.api.session != null ? screen.api.session.optJSONArray("children") : null));
                    if (children.isEmpty()) {
                        screen.addInfoCard(container, "No children linked yet", "Contact your school office to link your children to this parent account.");
                    }
                    Iterator<JSONObject> it = children.iterator();
                    while (it.hasNext()) {
                        screen.addChildCard(container, it.next(), true);
                    }
                    screen.addRefreshButton(container);
                    break;
                }
                case 2: {
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout container = this.container;
                    JSONObject root = (JSONObject) obj;
                    ArrayList<JSONObject> updates = ActivityCallbacks.toObjectList(root.getJSONArray("items"));
                    ArrayList<JSONObject> filteredUpdates = new ArrayList<>();
                    // DIRECT_MESSAGE items are dropped here, so the empty card also shows when
                    // only direct messages arrived.
                    for (final JSONObject item : updates) if (!Intrinsics.areEqual(item.optString("kind"), "DIRECT_MESSAGE")) filteredUpdates.add(item);
                    updates = filteredUpdates;
                    if (updates.isEmpty()) screen.addInfoCard(container, Intrinsics.areEqual(screen.selectedTab, "Announcements") ? "No announcements yet" : "No notices yet", "Updates addressed to your family will appear here when the school sends them.");
                    for (final JSONObject item : updates) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        // Only the Notices tab marks unread items; isNull is true both for a
                        // missing readAt and for a JSON null.
                        boolean unread = Intrinsics.areEqual(screen.selectedTab, "Notices") && item.isNull("readAt");
                        // Announcements always get the same chip, whatever their read state.
                        AccessViewBuilder.addInfoChip(builder, card, Intrinsics.areEqual(screen.selectedTab, "Announcements") ? "ANNOUNCEMENT" : (unread ? "NEW NOTICE" : "SCHOOL NOTICE"));
                        String text = item.optString("subject");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, text, 20.0F, 0, 8));
                        String text2 = item.optString("createdAt");
                        String text3 = ActivityCallbacks.formatDate(text2);
                        card.addView(AccessViewBuilder.textWithDefaults(builder, text3, 12.0F, 0, 12));
                        String text4 = item.optString("message");
                        // The card shows a shortened preview; the list item below opens the full
                        // update.
                        card.addView(AccessViewBuilder.textWithDefaults(builder, StringsKt.take(text4, 180), 14.0F, 0, 12));
                        screen.ui.addListItem(card, "Read " + item.optString("subject"), "Open the full school update", R.drawable.ic_nav_record, new PendingAction(screen, item, 2));
                    }
                    screen.addRefreshButton(container);
                    break;
                }
                case 3: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject overview = (JSONObject) obj;
                    JSONObject school = overview.getJSONObject("school");
                    JSONObject profile = screen.api.session;
                    if (profile != null) {
                        profile.put("children", overview.getJSONArray("children"));
                        screen.api.saveSession(profile);
                    }
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout hero = builder.addCard(container, builder.surfaceColor);
                    GradientDrawable heroBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{screen.ui.accentColor, -16105390});
                    heroBackground.setCornerRadius(screen.ui.dp(7));
                    hero.setBackground(heroBackground);
                    hero.addView(screen.ui.text("YOUR SCHOOL", 11.0F, true, -5188642));
                    AccessViewBuilder builder2 = screen.ui;
                    String text = school.optString("schoolName");
                    hero.addView(builder2.text(text, 26.0F, true, -1));
                    String text2 = school.optString("schoolMotto");
                    String text3 = ActivityCallbacks.cleanText(text2);
                    if (!StringsKt.isBlank(text3)) {
                        hero.addView(AccessViewBuilder.textWithDefaults(screen.ui, text3, 14.0F, -2561040, 4));
                    }
                    String text4 = school.optString("currentTerm");
                    String text5 = ActivityCallbacks.cleanText(text4);
                    String text6 = school.optString("academicYear");
                    List<String> termParts = new ArrayList<>();
                    // Blank parts are skipped so no stray separator shows; for example term "Term
                    // 2" with a blank year gives just "Term 2". With both blank the office
                    // fallback line shows instead.
                    for (String part : CollectionsKt.listOf(new String[]{text5, ActivityCallbacks.cleanText(text6)})) {
                        if (!StringsKt.isBlank(part)) termParts.add(part);
                    }
                    String termLine = String.join(" · ", termParts);
                    hero.addView(AccessViewBuilder.textWithDefaults(builder, StringsKt.isBlank(termLine) ? "School details are maintained by your office." : termLine, 13.0F, -1, 4));
                    JSONObject profile2 = screen.api.session;
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList((profile2 != null ? profile2.optJSONArray("children") : null));
                    // Summary figures; the fee balance only when fee management is enabled
                    if (((Boolean) screen.features.invoke("FEE_MANAGEMENT")).booleanValue()) {
                        // getJSONObject throws when "fees" is missing, so that key is needed only
                        // while FEE_MANAGEMENT is on.
                        JSONObject accountView = overview.getJSONObject("fees");
                        AccessViewBuilder builder5 = screen.ui;
                        String valueOf = String.valueOf(children.size());
                        // A missing totalBalance counts as 0.0, and a negative balance such as
                        // -500.0 shows as zero outstanding.
                        double optDouble = accountView.optDouble("totalBalance", 0.0d);
                        String balance = ActivityCallbacks.formatKes(optDouble < 0.0d ? 0.0d : optDouble);
                        LinearLayout statRow = new LinearLayout(builder5.context);
                        statRow.setOrientation(LinearLayout.HORIZONTAL);
                        statRow.setBaselineAligned(false);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = builder5.dp(14);
                        container.addView(statRow, params);
                        builder5.addStatCard(statRow, valueOf, "Linked children", builder5.borderColor);
                        builder5.addStatCard(statRow, balance, "Fees outstanding", -270125);
                    } else {
                        // Without fee management only a count line is shown: 1 gives "1 linked
                        // child", 0 gives "0 linked children".
                        container.addView(AccessViewBuilder.textWithDefaults(screen.ui, children.size() + " linked " + (children.size() == 1 ? "child" : "children"), 17.0F, 0, 8));
                    }
                    screen.addHeading(container, "My children");
                    if (children.isEmpty()) screen.addInfoCard(container, "No children linked yet", "Ask your school office to link your parent account to your children. Their records will then appear here.");
                    Iterator<JSONObject> it3 = children.iterator();
                    while (it3.hasNext()) {
                        screen.addChildCard(container, it3.next(), true);
                    }
                    screen.addHeading(container, "Stay connected");
                    screen.ui.addListItem(container, "Authorize child collection", "One-time pickup codes and collection history", R.drawable.ic_nav_travel, new ParentMenuListener(screen, 10));
                    if (((Boolean) screen.features.invoke("FEE_MANAGEMENT")).booleanValue()) screen.ui.addListItem(container, "Family fees", "Balances, due dates and payment history", R.drawable.ic_nav_money, new ParentMenuListener(screen, 11));
                    // The updates entry shows when either email notifications or messaging is
                    // enabled.
                    if (((Boolean) screen.features.invoke("EMAIL_NOTIFICATIONS")).booleanValue() || ((Boolean) screen.features.invoke("MESSAGING")).booleanValue()) screen.ui.addListItem(container, "School updates", "Notices, announcements and staff conversations", R.drawable.ic_nav_record, new ParentMenuListener(screen, 12));
                    if (((Boolean) screen.features.invoke("SCHOOL_CALENDAR")).booleanValue()) screen.ui.addListItem(container, "School calendar", "Dates and events shared with your family", R.drawable.ic_nav_calendar, new ParentMenuListener(screen, 13));
                    String text8 = school.optString("phone");
                    String text9 = ActivityCallbacks.cleanText(text8);
                    String text10 = school.optString("email");
                    String text11 = ActivityCallbacks.cleanText(text10);
                    String text12 = school.optString("county");
                    List<String> contacts = new ArrayList<>();
                    // Phone, email and county go one per line; blank ones are dropped, and the
                    // heading and card appear only if at least one remains.
                    for (String contact : CollectionsKt.listOf(new String[]{text9, text11, ActivityCallbacks.cleanText(text12)})) {
                        if (!StringsKt.isBlank(contact)) contacts.add(contact);
                    }
                    if (!contacts.isEmpty()) {
                        screen.addHeading(container, "School office");
                        AccessViewBuilder builder6 = screen.ui;
                        LinearLayout contactCard = builder6.addCard(container, builder6.surfaceColor);
                        contactCard.addView(AccessViewBuilder.textWithDefaults(screen.ui, String.join("\n", contacts), 15.0F, 0, 12));
                    }
                    String text13 = school.optString("termStart");
                    String text14 = ActivityCallbacks.cleanText(text13);
                    String text15 = school.optString("termEnd");
                    String text16 = ActivityCallbacks.cleanText(text15);
                    // The line shows when either date is present; the dash and end date are added
                    // only when the end date is present.
                    if (!StringsKt.isBlank(text14) || !StringsKt.isBlank(text16)) container.addView(AccessViewBuilder.textWithDefaults(screen.ui, "Term dates: " + ActivityCallbacks.formatDate(text14) + (!StringsKt.isBlank(text16) ? " – " + ActivityCallbacks.formatDate(text16) : ""), 13.0F, 0, 12));
                    screen.addRefreshButton(container);
                    break;
                }
                case 4: {
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) obj;
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList(data.optJSONArray("children"));
                    // Held in a Ref so the choice callback can change the selected child and the
                    // submitter reads the current one. It starts at the first child's id, or ""
                    // when there are none.
                    Ref.ObjectRef<String> childId = new Ref.ObjectRef<>();
                    JSONObject firstChild = children.isEmpty() ? null : children.get(0);
                    String firstId = firstChild != null ? firstChild.optString("id") : null;
                    childId.element = firstId == null ? "" : firstId;
                    // The pickup form appears only when at least one child is linked; the history
                    // below always shows.
                    if (!children.isEmpty()) {
                        List<String> options = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(children, 10));
                        for (final JSONObject child : children) options.add(ActivityCallbacks.learnerName(child) + " · " + child.optString("admissionNumber"));
                        if (options.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        AccessViewBuilder.addChoiceRow(builder, container, options, options.get(0), new SchoolDataCallback(childId, children, options, 3));
                        EditText name = screen.addEditText(container, "Collector’s full name");
                        EditText relationship = screen.addEditText(container, "Relationship to learner");
                        // The submitter reads both fields when tapped, not when this row is built.
                        screen.ui.addListItem(container, "Generate pickup code", "Valid for 30 minutes; replaces the previous code", R.drawable.ic_nav_travel, new PickupSubmitter(name, relationship, screen, childId));
                    }
                    screen.addHeading(container, "Collection history");
                    ArrayList<JSONObject> records = ActivityCallbacks.toObjectList(data.optJSONArray("records"));
                    for (final JSONObject record : records) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        String text = record.optString("title");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, text, 18.0F, 0, 8));
                        // getJSONObject throws when a record has no "data" object, which stops the
                        // rest of the section.
                        String text2 = record.getJSONObject("data").optString("collectorName");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, text2, 0.0F, 0, 14));
                        String text4 = record.optString("status");
                        AccessViewBuilder.addInfoChip(builder, card, text4);
                        // Only records still AUTHORIZED can be cancelled.
                        if (Intrinsics.areEqual(record.optString("status"), "AUTHORIZED")) screen.ui.addListItem(card, "Cancel authorization", "Invalidate this pickup code", R.drawable.ic_nav_travel, new PendingAction(screen, record, 6));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout container = this.container;
                    JSONObject root = (JSONObject) obj;
                    // LocalDate.toString gives a zero-padded year-month-day in the device's time
                    // zone. The string comparison below follows date order only while event dates
                    // use the same form.
                    String today = LocalDate.now().toString();
                    ArrayList<JSONObject> events = ActivityCallbacks.toObjectList(root.getJSONArray("events"));
                    ArrayList<JSONObject> filteredEvents = new ArrayList<>();
                    // Keep events whose last day (end date, else start date) is today or later
                    for (final JSONObject source : events) {
                        String text = source.optString("endDate");
                        String lastDay = ActivityCallbacks.cleanText(text);
                        // The startDate fallback is used as received, without cleanText.
                        if (StringsKt.isBlank(lastDay)) lastDay = source.optString("startDate");
                        if (lastDay.compareTo(today) >= 0) filteredEvents.add(source);
                    }
                    events = filteredEvents;
                    if (events.isEmpty()) screen.addInfoCard(container, "No upcoming dates", "School events shared with your family will appear here.");
                    for (final JSONObject event : events) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        String text = event.optString("startDate");
                        String text1 = ActivityCallbacks.formatDate(text);
                        AccessViewBuilder.addInfoChip(builder, card, text1);
                        String text2 = event.optString("title");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, text2, 21.0F, 0, 8));
                        for (String key : CollectionsKt.listOf(new String[]{"description", "startTime", "venue"})) {
                            String text4 = event.optString(key);
                            String text5 = ActivityCallbacks.cleanText(text4);
                            // Blank description, time or venue fields add no empty lines.
                            if (StringsKt.isBlank(text5)) text5 = null;
                            if (text5 != null) card.addView(AccessViewBuilder.textWithDefaults(builder, text5, 14.0F, 0, 12));
                        }
                        String text6 = event.optString("endDate");
                        String text7 = ActivityCallbacks.cleanText(text6);
                        // The end date is shown only when present and different from the raw
                        // startDate, so single-day events get no "Until" line.
                        if (StringsKt.isBlank(text7) || text7.equals(event.optString("startDate"))) text7 = null;
                        if (text7 != null) card.addView(AccessViewBuilder.textWithDefaults(builder, "Until " + ActivityCallbacks.formatDate(text7), 13.0F, 0, 12));
                    }
                    screen.addRefreshButton(container);
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Any failure, including a JSONException for a missing required key, reaches the
            // caller unwrapped.
            throw rethrow(th);
        }
    }

    // Lets checked exceptions pass through invoke unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
