/*
 * Draws one parent dashboard section into a container from a parsed server response, and kind
 * picks the section. Each case reads its lists from the response and falls back to an info card
 * when a list is empty. It builds cards, chips and list rows through the screen's
 * AccessViewBuilder, and most sections end with a refresh button. The children and overview
 * sections first copy the response's children array into the stored session and save it. They then
 * read children back from the session, so the saved copy is what gets drawn. Choice rows and
 * action rows are wired to callback objects that receive the screen plus the data they act on.
 * Feature flags read through screen.features decide which overview figures and rows appear.
 */
package app.learner.ui;

import android.graphics.Color;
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
     * 4 pickups, any other value the calendar. response must be that section's parsed JSONObject.
     */
    public final int kind;
    /**
     * The screen whose session, view builder, student filter, selected tab and feature flags the
     * cases read and write.
     */
    public final ActivityCallbacks screen;
    /**
     * The layout that receives each section's views. The cases only append to it and never clear
     * it.
     */
    public final LinearLayout container;

    public DashboardSectionRenderer(ActivityCallbacks screen, LinearLayout container, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.container = container;
    }

    @Override
    public final Object invoke(Object response) {
        try {
            switch (kind) {
                case 0: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) response;
                    ArrayList<JSONObject> learners = ActivityCallbacks.toObjectList(data.getJSONArray("children"));
                    // A stale filter is cleared: when there are no learners, or no learner id
                    // equals studentFilter, it resets to blank, which selects All children below.
                    if (learners.isEmpty() || !learners.stream().anyMatch(learner -> Intrinsics.areEqual(learner.optString("id"), screen.studentFilter))) screen.studentFilter = "";
                    List<String> options = CollectionsKt.listOf("All children");
                    List<String> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(learners, 10));
                    // Each learner gets a label made of name, a middle dot and admission number.
                    // The labels keep learner order and are appended after All children.
                    for (final JSONObject learner : learners) values.add(ActivityCallbacks.learnerName(learner) + " · " + learner.optString("admissionNumber"));
                    options = CollectionsKt.plus(options, values);
                    // Option 0 is "All children", so a learner's option sits one past its index
                    int selected = StringsKt.isBlank(screen.studentFilter) ? 0 : IntStream.range(0, learners.size()).filter(index -> Intrinsics.areEqual(learners.get(index).optString("id"), screen.studentFilter)).findFirst().orElse(-1) + 1;
                    // The fee breakdown gets its own box, added after the choice row.
                    // ReportCallback is handed that same box together with the options, learners
                    // and response.
                    final LinearLayout feeBox = new LinearLayout(screen.activity);
                    feeBox.setOrientation(LinearLayout.VERTICAL);
                    AccessViewBuilder.addChoiceRow(screen.ui, container, options, options.get(selected), new ReportCallback((ArrayList) options, screen, learners, feeBox, data));
                    container.addView(feeBox);
                    // Render fee breakdown
                    ActivityCallbacks.renderFees(feeBox, screen, data, learners);
                    break;
                }
                case 1: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) response;
                    JSONObject profile = screen.api.session;
                    if (profile != null) {
                        // The server's children array replaces the session copy and is saved. With
                        // no session nothing is stored, and the cards are then built from whatever
                        // the session lookup yields.
                        profile.put("children", data.getJSONArray("children"));
                        screen.api.saveSession(profile);
                    }
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList((screen.api.session != null ? screen.api.session.optJSONArray("children") : null));
                    if (children.isEmpty()) {
                        // The empty-state card is still followed by the refresh button.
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
                    JSONObject root = (JSONObject) response;
                    ArrayList<JSONObject> updates = ActivityCallbacks.toObjectList(root.getJSONArray("items"));
                    ArrayList<JSONObject> filteredUpdates = new ArrayList<>();
                    // Direct messages are dropped, so the empty check and the cards cover only the
                    // remaining kinds.
                    for (final JSONObject item : updates) if (!Intrinsics.areEqual(item.optString("kind"), "DIRECT_MESSAGE")) filteredUpdates.add(item);
                    updates = filteredUpdates;
                    if (updates.isEmpty()) screen.addInfoCard(container, Intrinsics.areEqual(screen.selectedTab, "Announcements") ? "No announcements yet" : "No notices yet", "Updates addressed to your family will appear here when the school sends them.");
                    for (final JSONObject item : updates) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        // Only the Notices tab marks an item unread, and only when readAt is null.
                        // On the Announcements tab every item gets the ANNOUNCEMENT chip.
                        boolean unread = Intrinsics.areEqual(screen.selectedTab, "Notices") && item.isNull("readAt");
                        AccessViewBuilder.addInfoChip(builder, card, Intrinsics.areEqual(screen.selectedTab, "Announcements") ? "ANNOUNCEMENT" : (unread ? "NEW NOTICE" : "SCHOOL NOTICE"));
                        String subject = item.optString("subject");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, subject, 20.0F, 0, 8));
                        String createdAt = item.optString("createdAt");
                        String createdDate = ActivityCallbacks.formatDate(createdAt);
                        card.addView(AccessViewBuilder.textWithDefaults(builder, createdDate, 12.0F, 0, 12));
                        String message = item.optString("message");
                        // Only the first 180 characters of the message appear on the card. A
                        // shorter message is shown whole.
                        card.addView(AccessViewBuilder.textWithDefaults(builder, StringsKt.take(message, 180), 14.0F, 0, 12));
                        // PendingAction with kind 2 receives the whole update item.
                        screen.ui.addListItem(card, "Read " + item.optString("subject"), "Open the full school update", R.drawable.ic_nav_record, new PendingAction(screen, item, 2));
                    }
                    screen.addRefreshButton(container);
                    break;
                }
                case 3: {
                    ActivityCallbacks screen = this.screen;
                    LinearLayout container = this.container;
                    JSONObject overview = (JSONObject) response;
                    // getJSONObject throws when school is missing, which aborts the whole overview
                    // before anything is drawn.
                    JSONObject school = overview.getJSONObject("school");
                    JSONObject profile = screen.api.session;
                    if (profile != null) {
                        profile.put("children", overview.getJSONArray("children"));
                        screen.api.saveSession(profile);
                    }
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout hero = builder.addCard(container, builder.surfaceColor);
                    // The hero card's background is a diagonal gradient from the builder's accent
                    // colour to a fixed colour, with corners rounded by dp(7).
                    GradientDrawable heroBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{screen.ui.accentColor, -16105390});
                    heroBackground.setCornerRadius(screen.ui.dp(7));
                    hero.setBackground(heroBackground);
                    hero.addView(screen.ui.text("YOUR SCHOOL", 11.0F, true, -5188642));
                    AccessViewBuilder schoolNameBuilder = screen.ui;
                    String schoolName = school.optString("schoolName");
                    hero.addView(schoolNameBuilder.text(schoolName, 26.0F, true, Color.WHITE));
                    String rawMotto = school.optString("schoolMotto");
                    // cleanText runs before the blank check, and the motto line is added only when
                    // the cleaned text is non-blank.
                    String motto = ActivityCallbacks.cleanText(rawMotto);
                    if (!StringsKt.isBlank(motto)) {
                        hero.addView(AccessViewBuilder.textWithDefaults(screen.ui, motto, 14.0F, -2561040, 4));
                    }
                    String rawTerm = school.optString("currentTerm");
                    String term = ActivityCallbacks.cleanText(rawTerm);
                    String academicYear = school.optString("academicYear");
                    // Term and academic year are cleaned, blanks are dropped, and the rest is
                    // joined with a middle dot. Example: term Term 2 with a blank year gives just
                    // Term 2. Both blank gives the office fallback sentence.
                    List<String> termParts = new ArrayList<>();
                    for (String part : CollectionsKt.listOf(new String[]{term, ActivityCallbacks.cleanText(academicYear)})) {
                        if (!StringsKt.isBlank(part)) termParts.add(part);
                    }
                    String termLine = String.join(" · ", termParts);
                    hero.addView(AccessViewBuilder.textWithDefaults(builder, StringsKt.isBlank(termLine) ? "School details are maintained by your office." : termLine, 13.0F, -1, 4));
                    JSONObject sessionProfile = screen.api.session;
                    // Children are read from the session after the sync above, so the count and
                    // cards reflect the saved copy.
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList((sessionProfile != null ? sessionProfile.optJSONArray("children") : null));
                    // Summary figures; the fee balance only when fee management is enabled
                    if (((Boolean) screen.features.invoke("FEE_MANAGEMENT")).booleanValue()) {
                        // fees is required only when the flag is on. If it is missing,
                        // getJSONObject throws.
                        JSONObject fees = overview.getJSONObject("fees");
                        AccessViewBuilder statBuilder = screen.ui;
                        String childCount = String.valueOf(children.size());
                        double totalBalance = fees.optDouble("totalBalance", 0.0d);
                        // A negative balance is shown as zero. Example: -1500.0 becomes
                        // formatKes(0.0), while 2500.0 passes through, and a missing value
                        // defaults to 0.0.
                        String balance = ActivityCallbacks.formatKes(totalBalance < 0.0d ? 0.0d : totalBalance);
                        // The two stat cards sit side by side in a horizontal row with a 14dp
                        // bottom margin. Baseline alignment is off so their differing text sizes
                        // do not shift them.
                        LinearLayout statRow = new LinearLayout(statBuilder.context);
                        statRow.setOrientation(LinearLayout.HORIZONTAL);
                        statRow.setBaselineAligned(false);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = statBuilder.dp(14);
                        container.addView(statRow, params);
                        statBuilder.addStatCard(statRow, childCount, "Linked children", statBuilder.borderColor);
                        statBuilder.addStatCard(statRow, balance, "Fees outstanding", -270125);
                    } else {
                        // Without fee management the stat row becomes one sentence. Example: a
                        // count of 1 gives "1 linked child", and 3 gives "3 linked children".
                        container.addView(AccessViewBuilder.textWithDefaults(screen.ui, children.size() + " linked " + (children.size() == 1 ? "child" : "children"), 17.0F, 0, 8));
                    }
                    screen.addHeading(container, "My children");
                    if (children.isEmpty()) screen.addInfoCard(container, "No children linked yet", "Ask your school office to link your parent account to your children. Their records will then appear here.");
                    Iterator<JSONObject> it = children.iterator();
                    while (it.hasNext()) {
                        screen.addChildCard(container, it.next(), true);
                    }
                    screen.addHeading(container, "Stay connected");
                    // The pickup row is always listed. The fee, updates and calendar rows depend
                    // on flags, and the updates row appears when either email notifications or
                    // messaging is on.
                    screen.ui.addListItem(container, "Authorize child collection", "One-time pickup codes and collection history", R.drawable.ic_nav_travel, new ParentMenuListener(screen, 10));
                    if (((Boolean) screen.features.invoke("FEE_MANAGEMENT")).booleanValue()) screen.ui.addListItem(container, "Family fees", "Balances, due dates and payment history", R.drawable.ic_nav_money, new ParentMenuListener(screen, 11));
                    if (((Boolean) screen.features.invoke("EMAIL_NOTIFICATIONS")).booleanValue() || ((Boolean) screen.features.invoke("MESSAGING")).booleanValue()) screen.ui.addListItem(container, "School updates", "Notices, announcements and staff conversations", R.drawable.ic_nav_record, new ParentMenuListener(screen, 12));
                    if (((Boolean) screen.features.invoke("SCHOOL_CALENDAR")).booleanValue()) screen.ui.addListItem(container, "School calendar", "Dates and events shared with your family", R.drawable.ic_nav_calendar, new ParentMenuListener(screen, 13));
                    String rawPhone = school.optString("phone");
                    String phone = ActivityCallbacks.cleanText(rawPhone);
                    String rawEmail = school.optString("email");
                    String email = ActivityCallbacks.cleanText(rawEmail);
                    String county = school.optString("county");
                    List<String> contacts = new ArrayList<>();
                    // Phone, email and county are each cleaned, and blank ones are dropped. The
                    // rest are shown one per line. The whole School office heading and card are
                    // skipped when all three are blank.
                    for (String contact : CollectionsKt.listOf(new String[]{phone, email, ActivityCallbacks.cleanText(county)})) {
                        if (!StringsKt.isBlank(contact)) contacts.add(contact);
                    }
                    if (!contacts.isEmpty()) {
                        screen.addHeading(container, "School office");
                        AccessViewBuilder contactBuilder = screen.ui;
                        LinearLayout contactCard = contactBuilder.addCard(container, contactBuilder.surfaceColor);
                        contactCard.addView(AccessViewBuilder.textWithDefaults(screen.ui, String.join("\n", contacts), 15.0F, 0, 12));
                    }
                    String rawTermStart = school.optString("termStart");
                    String termStart = ActivityCallbacks.cleanText(rawTermStart);
                    String rawTermEnd = school.optString("termEnd");
                    String termEnd = ActivityCallbacks.cleanText(rawTermEnd);
                    // The term-dates line appears when either date is non-blank. The dash and end
                    // date are added only when termEnd is non-blank.
                    if (!StringsKt.isBlank(termStart) || !StringsKt.isBlank(termEnd)) container.addView(AccessViewBuilder.textWithDefaults(screen.ui, "Term dates: " + ActivityCallbacks.formatDate(termStart) + (!StringsKt.isBlank(termEnd) ? " – " + ActivityCallbacks.formatDate(termEnd) : ""), 13.0F, 0, 12));
                    screen.addRefreshButton(container);
                    break;
                }
                case 4: {
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout container = this.container;
                    JSONObject data = (JSONObject) response;
                    ArrayList<JSONObject> children = ActivityCallbacks.toObjectList(data.optJSONArray("children"));
                    // childId starts as the first child's id, or blank when there are none. The
                    // same holder object goes to both SchoolDataCallback and PickupSubmitter, so a
                    // value either writes is seen by the other.
                    Ref.ObjectRef<String> childId = new Ref.ObjectRef<>();
                    JSONObject firstChild = children.isEmpty() ? null : children.get(0);
                    String firstId = firstChild != null ? firstChild.optString("id") : null;
                    childId.element = firstId == null ? "" : firstId;
                    // The pickup form is drawn only when at least one child exists. The collection
                    // history below is drawn either way.
                    if (!children.isEmpty()) {
                        List<String> options = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(children, 10));
                        for (final JSONObject child : children) options.add(ActivityCallbacks.learnerName(child) + " · " + child.optString("admissionNumber"));
                        if (options.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        // The first option is preselected, which matches childId's starting value.
                        AccessViewBuilder.addChoiceRow(builder, container, options, options.get(0), new SchoolDataCallback(childId, children, options, 3));
                        EditText name = screen.addEditText(container, "Collector’s full name");
                        EditText relationship = screen.addEditText(container, "Relationship to learner");
                        // The two EditText views are handed by reference to PickupSubmitter, along
                        // with the screen and the shared childId holder.
                        screen.ui.addListItem(container, "Generate pickup code", "Valid for 30 minutes; replaces the previous code", R.drawable.ic_nav_travel, new PickupSubmitter(name, relationship, screen, childId));
                    }
                    screen.addHeading(container, "Collection history");
                    ArrayList<JSONObject> records = ActivityCallbacks.toObjectList(data.optJSONArray("records"));
                    for (final JSONObject record : records) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        String title = record.optString("title");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, title, 18.0F, 0, 8));
                        // Every record must carry a data object, or getJSONObject throws and the
                        // history stops rendering.
                        String collectorName = record.getJSONObject("data").optString("collectorName");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, collectorName, 0.0F, 0, 14));
                        String status = record.optString("status");
                        AccessViewBuilder.addInfoChip(builder, card, status);
                        // Only records with status AUTHORIZED get a cancel row, which hands the
                        // record to PendingAction with kind 6.
                        if (Intrinsics.areEqual(record.optString("status"), "AUTHORIZED")) screen.ui.addListItem(card, "Cancel authorization", "Invalidate this pickup code", R.drawable.ic_nav_travel, new PendingAction(screen, record, 6));
                    }
                    // Returning here means the pickups section, unlike most others, gets no
                    // refresh button.
                    return Unit.INSTANCE;
                }
                default: {
                    ActivityCallbacks screen = this.screen;
                    AccessViewBuilder builder = screen.ui;
                    LinearLayout container = this.container;
                    JSONObject root = (JSONObject) response;
                    // Today is taken from the device clock as year-month-day text, for comparison
                    // with event dates below.
                    String today = LocalDate.now().toString();
                    ArrayList<JSONObject> events = ActivityCallbacks.toObjectList(root.getJSONArray("events"));
                    ArrayList<JSONObject> filteredEvents = new ArrayList<>();
                    // Keep events whose last day (end date, else start date) is today or later
                    for (final JSONObject source : events) {
                        String rawEndDate = source.optString("endDate");
                        String lastDay = ActivityCallbacks.cleanText(rawEndDate);
                        if (StringsKt.isBlank(lastDay)) lastDay = source.optString("startDate");
                        // The comparison is on strings, so it orders dates correctly only when
                        // both sides use the same zero-padded year-month-day form. An event whose
                        // last day is today compares as 0 and is kept.
                        if (lastDay.compareTo(today) >= 0) filteredEvents.add(source);
                    }
                    events = filteredEvents;
                    if (events.isEmpty()) screen.addInfoCard(container, "No upcoming dates", "School events shared with your family will appear here.");
                    for (final JSONObject event : events) {
                        LinearLayout card = builder.addCard(container, builder.surfaceColor);
                        String startDate = event.optString("startDate");
                        String startLabel = ActivityCallbacks.formatDate(startDate);
                        AccessViewBuilder.addInfoChip(builder, card, startLabel);
                        String title = event.optString("title");
                        card.addView(AccessViewBuilder.textWithDefaults(builder, title, 21.0F, 0, 8));
                        // Description, start time and venue are each cleaned and shown in that
                        // order, and blank ones are skipped.
                        for (String key : CollectionsKt.listOf(new String[]{"description", "startTime", "venue"})) {
                            String rawValue = event.optString(key);
                            String value = ActivityCallbacks.cleanText(rawValue);
                            if (StringsKt.isBlank(value)) value = null;
                            if (value != null) card.addView(AccessViewBuilder.textWithDefaults(builder, value, 14.0F, 0, 12));
                        }
                        String rawEndDate = event.optString("endDate");
                        String endDate = ActivityCallbacks.cleanText(rawEndDate);
                        // The cleaned end date is compared with the raw start date. When they are
                        // equal or the end date is blank, no Until line is added, so single-day
                        // events show only their start chip.
                        if (StringsKt.isBlank(endDate) || endDate.equals(event.optString("startDate"))) endDate = null;
                        if (endDate != null) card.addView(AccessViewBuilder.textWithDefaults(builder, "Until " + ActivityCallbacks.formatDate(endDate), 13.0F, 0, 12));
                    }
                    screen.addRefreshButton(container);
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
