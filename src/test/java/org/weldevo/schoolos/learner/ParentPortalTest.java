/*
 * Robolectric tests of the parent portal: a parent signs in, moves between screens by tapping
 * visible text, and each test checks screens, dialogs, started intents and the school service's
 * tables. settle waits until a text is shown and no load is running. awaitDialog ignores the
 * dialog that was already on screen. save answers the create-document request (7201) by backing a
 * content Uri with an in-memory stream and returns the bytes the app wrote. attach answers the
 * open-document request (7202) with a Uri served by Picker, which a test must register under
 * PICKED first. Tests change the school's tables or feature list before signing in or before a
 * refresh to shape what the app loads.
 */
package org.weldevo.schoolos.learner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.learner.ui.ActionResultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolService;

/** The parent portal, signed in as Grace (parent of Amani and Zawadi) against the school-service stand-in. */
public class ParentPortalTest extends AppTestSupport {
    /**
     * One message is shared by every rejected amount: too small, above the balance, more than two
     * decimals, exponent notation or not a number.
     */
    private static final String AMOUNT_ERROR = "Enter an amount within the balance, with up to two decimals";
    /**
     * Authority under which Picker is registered and from which attach builds its Uris.
     */
    private static final String PICKED = "org.weldevo.schoolos.learner.picked";
    /**
     * Set by signIn and used by every helper, so each test signs in before calling any of them.
     */
    private MainActivity main;

    /** Grace signs in on the parent sign-in that the welcome screen opens, and lands on Home. */
    private void signIn() {
        // emailSignIn(true) comes from AppTestSupport; the check below confirms that it opened the
        // parent sign-in.
        main = emailSignIn(true);
        assertTrue(shows(main, "PARENT SIGN IN"));
        fill(main, "grace.otieno@greenhill.example", "Grace-Parent-2026");
        click(main, "Sign in");
        // The school's name on parent Home marks the end of sign-in.
        settle("Greenhill Academy");
    }

    /** Waits until the screen shows the text and no load is running. */
    private void settle(String text) {
        // Both conditions are needed because a text can already be on screen from before a load
        // that is still running.
        waitUntil(() -> shows(main, text) && !main.hasProgress());
    }

    private void open(String label, String expected) {
        click(main, label);
        settle(expected);
    }

    private void child(String name) {
        open("Children", "View " + name);
        click(main, "View " + name);
        // Matching the screen id together with the "Admission " prefix ensures the child's details
        // have loaded, not just the list.
        waitUntil(() -> main.screen.equals("parent-child") && shows(main, "Admission ") && !main.hasProgress());
    }

    private static EditText input(View root, String label) {
        ArrayList<View> hits = new ArrayList<>();
        // Fields are found by content description; findViewsWithText matches a case-insensitive
        // substring, so the first EditText among the matches is returned.
        root.findViewsWithText(hits, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View hit : hits) if (hit instanceof EditText) return (EditText) hit;
        throw new AssertionError("no field " + label);
    }

    private static void press(View root, String text) {
        ArrayList<View> hits = new ArrayList<>();
        root.findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT);
        // Because matching is by substring, contentEquals picks the button whose text is exactly
        // the label, for example "Card" and not a longer label that contains it.
        for (View hit : hits) if (hit instanceof Button && text.contentEquals(((Button) hit).getText())) { hit.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits for a dialog with a title starting so, shown after the given one. */
    private static AlertDialog awaitDialog(AlertDialog before, String title) {
        // The latest dialog stays reported until another one is shown, so the identity check skips
        // the one passed in; passing null accepts any dialog with that title prefix.
        waitUntil(() -> dialog() != null && dialog() != before && title(dialog()).startsWith(title));
        return dialog();
    }

    /** A table of the stand-in's live data, for a test to shape the school's records. */
    private List<Map<String, Object>> table(String name) {
        return school.table(name);
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        // Arguments alternate key and value, so an even count is expected; an odd count would
        // index past the end.
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        return row;
    }

    @SuppressWarnings("unchecked")
    private void disable(String... features) {
        ((List<Object>) school.school().get("features")).removeAll(List.of(features));
    }

    /** Answers the create-document screen the app opened (7201) as the system does; returns the bytes written. */
    private byte[] save(String fileName, String type) {
        // Takes the next activity started for result, so each expected save calls this once, in
        // order.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7201, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals(fileName, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(type, started.intent.getType());
        Uri uri = Uri.parse("content://org.weldevo.schoolos.learner.saved/" + fileName);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Registering an output stream for the Uri makes the app's writes to it land in sink.
        shadowOf(main.getContentResolver()).registerOutputStream(uri, sink);
        // Returning RESULT_OK with the Uri as data does what the system's save screen does after
        // the user picks a place.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The sink fills on a background load, so this waits for bytes and for the load to end
        // before checking the toast.
        waitUntil(() -> !main.hasProgress() && sink.size() > 0);
        assertEquals("Document saved", ShadowToast.getTextOfLatestToast());
        return sink.toByteArray();
    }

    /** The document picker's files: content://PICKED/<type or "none">/<display name or "-">. */
    public static final class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // The first segment is the encoded MIME type; the literal "none" gives a null type, as
            // for a file with no known type.
            String type = Uri.decode(uri.getPathSegments().get(0));
            return type.equals("none") ? null : type;
        }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            // A last segment of "-" gives an empty cursor, so the app gets no display name and
            // must pick its own.
            if (!uri.getLastPathSegment().equals("-")) cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * The provider only answers type and name queries; it writes nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Taps "Attach homework file" and answers the picker (7202) with a file of that type, name and size. */
    private void attach(String type, String name, int size) {
        // Clearing the status first means a message checked afterwards comes from this attach.
        main.statusView.setText("");
        click(main, "Attach homework file");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7202, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // Encoding the type keeps it one path segment: "text/plain" becomes "text%2Fplain", which
        // getType decodes back.
        Uri uri = Uri.parse("content://" + PICKED + "/" + Uri.encode(type) + "/" + name);
        // The file's content is size zero bytes, which is enough for the app's type and size
        // checks.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(main);
    }

    // Job 1
    @Test
    public void homeShowsSchoolChildrenLinksAndRefreshesAccess() {
        signIn();
        assertEquals("parent-home", main.screen);
        for (String text : new String[] {"Hello, Grace", "Learning with purpose", "Term 3 · 2026", "Linked children", "KES 33,000",
                "Fees outstanding", "Amani Otieno", "Zawadi Otieno", "Admission GH-1003", "Grade 7 · Blue", "View Amani Otieno",
                "Authorize child collection", "Family fees", "School updates", "School calendar",
                "+254 700 100 200\noffice@greenhill.example\nNakuru", "Term dates: 7 Sep 2026 – 18 Dec 2026"}) {
            assertTrue(text, shows(main, text));
        }
        // After these four features are turned off and access is refreshed, the fees figure and
        // the three links disappear while the collection link stays.
        disable("FEE_MANAGEMENT", "SCHOOL_CALENDAR", "EMAIL_NOTIFICATIONS", "MESSAGING");
        click(main, "Refresh school access");
        settle("2 linked children");
        assertFalse(shows(main, "Fees outstanding"));
        for (String link : new String[] {"Family fees", "School updates", "School calendar"}) assertFalse(link, shows(main, link));
        assertTrue(shows(main, "Authorize child collection"));
    }

    // Job 2
    @Test
    public void childOverviewShowsAttendanceResultsAndLinks() {
        signIn();
        open("Children", "Only the children linked to your school account appear here.");
        assertTrue(shows(main, "View Zawadi Otieno"));
        child("Amani Otieno");
        for (String text : new String[] {"Attendance", "Present records", "Absent records", "16 Dec 2026 · Morning", "Clinic visit",
                "Published results", "Mathematics", "78.0 / 100.0 points", "Steady progress", "English",
                "Homework for Amani Otieno", "Download learner report", "View fees for Amani Otieno"}) {
            assertTrue(text, shows(main, text));
        }
        // The unapproved result must not be listed.
        assertFalse("an unapproved result", shows(main, "Awaiting moderation"));
        // An attendance record of the other child must not appear on this child's page.
        assertFalse("another child's record", shows(main, "Arrived 08:20"));
    }

    // Job 3
    @Test
    public void homeworkIsListedOpenedSubmittedAndAttached() throws Exception {
        signIn();
        child("Amani Otieno");
        open("Homework for Amani Otieno", "My community essay");
        assertTrue(shows(main, "Fractions practice"));
        // Homework for another class is not listed.
        assertFalse("another class", shows(main, "Plants around us"));
        // Fewer than a page of homework, so there is no next page.
        assertFalse(shows(main, "More homework"));
        open("My community essay", "Write 300 words about a helper in your community.");
        assertTrue(shows(main, "Due 10 Jan 2027"));
        assertTrue(shows(main, "Download essay-brief.txt"));
        click(main, "Submit homework");
        // An empty answer sets an error on the field and sends nothing.
        assertEquals("Enter the learner’s answer", String.valueOf(field(main, "Homework answer").getError()));
        field(main, "Homework answer").setText("Our caretaker keeps the school safe.");
        click(main, "Submit homework");
        settle("SUBMITTED");
        assertTrue(shows(main, "Our caretaker keeps the school safe."));
        // Once the status is SUBMITTED the submit button is no longer offered.
        assertFalse(shows(main, "Submit homework"));
        // The provider must be registered before attach so the resolver can answer the app's type
        // and name queries.
        Robolectric.buildContentProvider(Picker.class).create(PICKED);
        attach("text/plain", "answer.txt", 12);
        assertEquals("Homework attachment saved", ShadowToast.getTextOfLatestToast());
        settle("Download answer.txt");
    }

    // Job 4
    @Test
    public void documentsAreDownloadedAndSavedThroughTheCreateDocumentScreen() {
        signIn();
        open("Family fees", "Payment history");
        click(main, "Download invoice");
        settle(main);
        // ISO_8859_1 maps each byte to one char, so text inside PDF bytes can be searched without
        // decoding errors.
        assertTrue(new String(save("school-invoice.pdf", "application/pdf"), StandardCharsets.ISO_8859_1).contains("Invoice INV-2026-0312"));
        click(main, "Download receipt RCT-2026-0041");
        settle(main);
        assertTrue(new String(save("school-receipt.pdf", "application/pdf"), StandardCharsets.ISO_8859_1).contains("RCT-2026-0041"));
        child("Amani Otieno");
        open("Homework for Amani Otieno", "My community essay");
        open("My community essay", "Download essay-brief.txt");
        click(main, "Download essay-brief.txt");
        settle(main);
        // The brief's bytes are saved unchanged, under the generic binary type.
        assertEquals("Essay brief: describe who the helper is, what they do and why it matters.",
                new String(save("essay-brief.txt", "application/octet-stream"), StandardCharsets.UTF_8));
    }

    // Job 5
    @Test
    public void feesArePaidThroughCheckoutAndTheStatusIsChecked() {
        signIn();
        open("Fees", "Payment history");
        // The outstanding 33,000 is 46,500 billed minus 13,500 paid.
        for (String text : new String[] {"OUTSTANDING BALANCE", "KES 33,000", "Billed KES 46,500 · Paid KES 13,500", "Museum trip",
                "Balance KES 15,000", "Due 15 Jan 2027", "Receipt RCT-2026-0041", "M-Pesa · CONFIRMED · 10 Sep 2026", "Reference QGH12ABC34"}) {
            assertTrue(text, shows(main, text));
        }
        // No pay button is shown for a fee with nothing left to pay.
        assertFalse("nothing owed on the trip", shows(main, "Pay Museum trip"));
        click(main, "Pay Term 3 tuition");
        AlertDialog pay = dialog();
        assertEquals("Pay school fees", title(pay));
        // The amount is prefilled with this fee's balance to two decimals, and the email with the
        // parent's sign-in email.
        assertEquals("15000.00", input(pay.getWindow().getDecorView(), "Amount in KES").getText().toString());
        assertEquals("grace.otieno@greenhill.example", input(pay.getWindow().getDecorView(), "Receipt email").getText().toString());
        // Picks the card channel; the payment test below shows that the default channel is a
        // different one.
        press(pay.getWindow().getDecorView(), "Card");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the checkout intent as well as for the load to finish.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null && !main.hasProgress());
        Intent checkout = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals("checkout.paystack.com", checkout.getData().getHost());
        // The checkout reference is the last path segment of the checkout URL; the test uses it to
        // confirm the payment.
        String reference = checkout.getData().getLastPathSegment();

        click(main, "Check payment status");
        // While the payment is unconfirmed, a check shows the pending dialog and the check button
        // stays.
        AlertDialog pending = awaitDialog(pay, "Payment is still pending");
        assertTrue(shows(main, "Check payment status"));
        school.confirmPayment(reference);
        click(main, "Check payment status");
        awaitDialog(pending, "Payment confirmed");
        // After confirmation, paid rises from 13,500 to 13,500 + 15,000 = 28,500.
        settle("Billed KES 46,500 · Paid KES 28,500");
        assertTrue(shows(main, "Card · CONFIRMED"));
        assertTrue(shows(main, "Reference " + reference));
        // A confirmed payment removes the check button.
        assertFalse(shows(main, "Check payment status"));
    }

    // Job 6
    @Test
    public void learnerReportIsShownForAYearAndTermAndSaved() {
        signIn();
        child("Amani Otieno");
        open("Download learner report", "View published report");
        EditText year = field(main, "Academic year");
        // The year field defaults to the current year.
        assertEquals(String.valueOf(LocalDate.now().getYear()), year.getText().toString());
        // Both a two-digit year and 1999 are rejected with the same message.
        for (String wrong : new String[] {"26", "1999"}) {
            year.setText(wrong);
            click(main, "View published report");
            assertEquals(wrong, "Use a four-digit year", String.valueOf(year.getError()));
        }
        year.setText("2026");
        click(main, "Term 3");
        click(main, "View published report");
        settle("Save report PDF");
        for (String text : new String[] {"Mathematics · Meeting expectations", "Adds and compares fractions.",
                "Next steps: Practise mixed numbers.", "Mathematics: 78.0 / 100.0", "English: 64.0 / 80.0", "Download 2026 · Term 3"}) {
            assertTrue(text, shows(main, text));
        }
        // An unpublished assessment is left out of the report.
        assertFalse("unpublished", shows(main, "Science · Approaching expectations"));
        click(main, "Save report PDF");
        settle(main);
        // The saved PDF names the chosen term and year.
        assertTrue(new String(save("learner-report-2026.pdf", "application/pdf"), StandardCharsets.ISO_8859_1).contains("Term 3 2026"));
        click(main, "Term 1");
        click(main, "View published report");
        // A term with nothing published shows an empty-state text.
        settle("No published results");
    }

    // Job 7
    @Test
    public void pickupCodeIsGeneratedForTheChosenChildAndCancelled() throws Exception {
        signIn();
        open("Authorize child collection", "Collection history");
        assertTrue(shows(main, "Collection of Zawadi Otieno"));
        assertTrue(shows(main, "COLLECTED"));
        // No authorization is active at first, so nothing can be cancelled.
        assertFalse(shows(main, "Cancel authorization"));
        field(main, "Collector’s full name").setText("John Kamau");
        click(main, "Generate pickup code");
        // With the relationship empty, the error is set on the collector's name field and no code
        // is made.
        assertEquals("Enter the collector and relationship", String.valueOf(field(main, "Collector’s full name").getError()));
        click(main, "Zawadi Otieno · GH-1003");
        field(main, "Relationship to learner").setText("Uncle");
        click(main, "Generate pickup code");
        // null as the earlier dialog accepts the first pickup-code dialog.
        AlertDialog code = awaitDialog(null, "Pickup code: ");
        settle("AUTHORIZED");
        // The new code is expected at index 1, after the existing collected record.
        Map<String, Object> issued = table("pickups").get(1);
        assertEquals("Pickup code: " + issued.get("code"), title(code));
        assertTrue(String.valueOf(shadowOf(code).getMessage()).startsWith("Give this code only to John Kamau."));
        assertEquals("s-zawadi", issued.get("studentId"));
        assertTrue(shows(main, "John Kamau"));
        click(main, "Zawadi Otieno · GH-1003");
        field(main, "Collector’s full name").setText("Mary Kamau");
        field(main, "Relationship to learner").setText("Aunt");
        click(main, "Generate pickup code");
        awaitDialog(code, "Pickup code: ");
        settle("REPLACED");
        // Making a new code for the same child marks the previous one REPLACED.
        assertEquals("REPLACED", issued.get("status"));
        Map<String, Object> replacement = table("pickups").get(2);
        // The replacement expires 30 × 60 = 1,800 seconds after it is created.
        assertEquals(Instant.parse((String) replacement.get("createdAt")).plusSeconds(30 * 60), Instant.parse((String) replacement.get("expiresAt")));
        click(main, "Cancel authorization");
        settle("CANCELLED");
        assertFalse(shows(main, "Cancel authorization"));
        // Cancelling updates the stored record, and the cancel button goes away.
        assertEquals("CANCELLED", replacement.get("status"));
    }

    // Job 8
    @Test
    public void calendarShowsUpcomingDatesAndUpdatesShowNoticesAndAnnouncements() throws Exception {
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> calendar = table("calendar");
        calendar.clear();
        // Relative dates keep the test valid on any day: one event ended yesterday, one runs until
        // today, one is nine days ahead.
        calendar.add(row("title", "Past trip", "startDate", today.minusDays(3).toString(), "endDate", today.minusDays(1).toString()));
        calendar.add(row("title", "Exams week", "startDate", today.minusDays(2).toString(), "endDate", today.toString(), "venue", "Main hall"));
        calendar.add(row("title", "Prize giving", "startDate", today.plusDays(9).toString(), "endDate", today.plusDays(9).toString()));
        signIn();
        open("School calendar", "Prize giving");
        assertTrue(shows(main, "Exams week"));
        assertTrue(shows(main, "Main hall"));
        // An event that is still running shows its end date.
        assertTrue(shows(main, "Until " + today.format(DateTimeFormatter.ofPattern("d MMM yyyy"))));
        // An event that has already ended is left out.
        assertFalse(shows(main, "Past trip"));
        // Only the multi-day event gets an "Until" line; the one-day event does not.
        assertEquals(1, texts(main).stream().filter(t -> t.startsWith("Until ")).count());

        open("Updates", "Term 3 fees");
        assertTrue(shows(main, "NEW NOTICE"));
        open("Announcements", "Closing day");
        assertTrue(shows(main, "Parents' meeting"));
        // The announcements filter hides notices.
        assertFalse(shows(main, "NEW NOTICE"));
        assertEquals(2, texts(main).stream().filter(t -> t.equals("ANNOUNCEMENT")).count());
        click(main, "Read Closing day");
        // Reading an announcement opens its detail screen at once, with no load to wait for.
        assertEquals("message-detail", main.screen);
        assertTrue(shows(main, "School closes on 18 December at noon."));
        open("All school updates", "Closing day");
        open("Notices", "Term 3 fees");
        click(main, "Read Term 3 fees");
        // A notice opens on the "message" screen after a load.
        waitUntil(() -> main.screen.equals("message") && !main.hasProgress());
        assertTrue(shows(main, "Term 3 fee invoices are now available in the app."));
        open("Updates", "Term 3 fees");
        // Once read, the notice's label changes from NEW NOTICE to SCHOOL NOTICE.
        assertTrue(shows(main, "SCHOOL NOTICE"));
        click(main, "Talk to school staff");
        assertEquals("chat-list", main.screen);
        assertTrue(shows(main, "School staff"));
    }

    // The rules the jobs rest on

    @Test
    public void childFilterNarrowsFeesAndPaymentsToOneChild() {
        // A fee with nothing paid yet may come without amountPaid.
        for (Map<String, Object> fee : school.table("fees")) if ("f-zawadi-t3".equals(fee.get("id"))) fee.remove("amountPaid");
        // The fee without amountPaid is shown as 0 paid, never as NaN.
        signIn();
        open("Fees", "Payment history");
        click(main, "Zawadi Otieno · GH-1003");
        for (String text : new String[] {"KES 18,000", "Billed KES 18,000 · Paid KES 0", "Balance KES 18,000", "Pay Term 3 tuition", "No payments recorded"}) {
            assertTrue(text, shows(main, text));
        }
        assertFalse(shows(main, "NaN"));
        click(main, "Pay Term 3 tuition");
        AlertDialog pay = dialog();
        // Under the child filter, the pay dialog is prefilled with that child's balance of 18,000.
        assertEquals("18000.00", input(pay.getWindow().getDecorView(), "Amount in KES").getText().toString());
        pay.dismiss();
        assertFalse(shows(main, "Museum trip"));
        // "All children" restores the family total and the fees of the other child.
        click(main, "All children");
        assertTrue(shows(main, "KES 33,000"));
        assertTrue(shows(main, "Museum trip"));
        child("Amani Otieno");
        open("View fees for Amani Otieno", "Payment history");
        // Opening fees from a child's page selects that child in the filter.
        assertTrue(find(main, "Amani Otieno · GH-1001").isSelected());
        assertTrue(shows(main, "KES 15,000"));
        assertFalse(shows(main, "Billed KES 18,000 · Paid KES 0"));
        // The filter field is set directly to an id that matches no child.
        main.parentScreens().studentFilter = "s-gone";
        open("Fees", "Payment history");
        assertTrue("a filter naming no child falls back to all", find(main, "All children").isSelected());
        assertTrue(shows(main, "KES 33,000"));
    }

    @Test
    public void paymentChecksAmountEmailAndTheProviderLink() throws Exception {
        signIn();
        open("Fees", "Payment history");
        click(main, "Pay Term 3 tuition");
        AlertDialog pay = dialog();
        EditText amount = input(pay.getWindow().getDecorView(), "Amount in KES");
        EditText email = input(pay.getWindow().getDecorView(), "Receipt email");
        for (String wrong : new String[] {"0.5", "15000.01", "12.505", "1e3", "ten"}) {
            // The error is cleared first so each assertion sees the error from this attempt.
            amount.setError(null);
            amount.setText(wrong);
            pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(wrong, AMOUNT_ERROR, String.valueOf(amount.getError()));
        }
        amount.setText("12.5");
        email.setText("grace@");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a valid receipt email", String.valueOf(email.getError()));
        // A bad email keeps the dialog open and creates no checkout.
        assertTrue(pay.isShowing());
        assertTrue(table("checkouts").isEmpty());
        email.setText("grace@family.example");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(pay.isShowing());
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null && !main.hasProgress());
        Map<String, Object> checkout = table("checkouts").get(0);
        // The checkout row records the amount entered, the default channel and the edited email.
        assertEquals(12.5, ((Number) checkout.get("amount")).doubleValue(), 0);
        assertEquals("mpesa", checkout.get("channel"));
        assertEquals("grace@family.example", checkout.get("email"));
        String reference = shadowOf(main).getNextStartedActivity().getData().getLastPathSegment();
        assertEquals(checkout.get("reference"), reference);

        // A checkout in progress is checked again instead of starting another.
        click(main, "Pay Term 3 tuition");
        AlertDialog pending = awaitDialog(pay, "Payment is still pending");
        // Marking the payment as failed lets the next check report it as not completed.
        school.failPayment(reference);
        click(main, "Check payment status");
        awaitDialog(pending, "Payment was not completed");
        settle("Pay Term 3 tuition");
        // A failed payment brings back the pay button and removes the status check.
        assertFalse(shows(main, "Check payment status"));

        // Checkout opens only for an https link of the payment provider.
        for (String link : new String[] {"http://checkout.paystack.com/sch_1", "https://checkout.paystack.com.evil.example/sch_1"}) {
            // The handler is called directly with a crafted result to reach the link check without
            // a real checkout.
            new ActionResultHandler(main.parentScreens(), 4).invoke(new JSONObject().put("authorization_url", link).put("reference", "sch_1"));
            assertEquals("The payment link could not be verified", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // No checkout reference is left in the session after the failed payment and the refused
        // links.
        assertFalse(main.api.session.has("parentCheckoutRef"));
    }

    @Test
    public void uploadsAndDownloadsKeepToTheTypesAndFiveMegabytes() throws Exception {
        // One byte over 5 MiB: 5 × 1024 × 1024 + 1 = 5,242,881 bytes.
        byte[] big = new byte[5 * 1024 * 1024 + 1];
        table("documents").add(row("id", "doc-big", "recordId", "a-fractions", "fileName", "scan.pdf", "mimeType", "application/pdf",
                "base64", java.util.Base64.getEncoder().encodeToString(big)));
        Robolectric.buildContentProvider(Picker.class).create(PICKED);
        signIn();
        child("Amani Otieno");
        open("Homework for Amani Otieno", "Fractions practice");
        open("Fractions practice", "Attach homework file");
        // A zip file is refused by type.
        attach("application/zip", "answers.zip", 10);
        assertEquals("Choose a PDF, picture, text or CSV file", main.statusView.getText().toString());
        // A file with no type is refused too.
        attach("none", "answers", 10);
        assertEquals("Choose a PDF, picture, text or CSV file", main.statusView.getText().toString());
        // An allowed type is still refused when it is one byte over the limit.
        attach("text/csv", "marks.csv", 5 * 1024 * 1024 + 1);
        assertEquals("Choose a file smaller than 5 MB", main.statusView.getText().toString());
        int before = table("documents").size();
        // Exactly 5 MiB is accepted; with no display name, the file is named homework.pdf.
        attach("application/pdf", "-", 5 * 1024 * 1024);
        assertEquals("Homework attachment saved", ShadowToast.getTextOfLatestToast());
        settle("Download homework.pdf");
        assertEquals(before + 1, table("documents").size());

        click(main, "Download scan.pdf");
        settle(main);
        // The oversized stored document is refused before the save screen is opened.
        assertEquals("Document exceeds the mobile download limit", main.statusView.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void returnedHomeworkIsResubmittedAndHomeworkPagesByHundreds() throws Exception {
        // 99 extra assignments for the class, each older than the rest; with the existing homework
        // they fill more than one page of 100, so the oldest move to the second page.
        for (int i = 0; i < 99; i++) {
            table("records").add(row("id", "a-extra" + i, "type", "ASSIGNMENT", "title", String.format("Extra %02d", i), "status", "PUBLISHED",
                    "version", 1, "createdAt", String.format("2025-01-01T00:00:%02dZ", i),
                    "data", row("className", "Grade 7", "subject", "English", "dueDate", "2027-01-10")));
        }
        signIn();
        child("Amani Otieno");
        open("Homework for Amani Otieno", "More homework");
        // The first page has no previous page.
        assertFalse(shows(main, "Previous homework"));
        assertFalse(shows(main, "Extra 01"));
        open("More homework", "Extra 00");
        assertTrue(shows(main, "Extra 01"));
        // The second page is the last one.
        assertFalse(shows(main, "More homework"));
        open("Previous homework", "Fractions practice");
        open("Fractions practice", "Resubmit homework");
        for (String text : new String[] {"RETURNED", "Score: 6.0 / 10.0", "Teacher feedback: Show your working for question 3."}) {
            assertTrue(text, shows(main, text));
        }
        // Returned homework comes back with the earlier answer already in the field.
        assertEquals("1) 3/4 2) 5/6", field(main, "Homework answer").getText().toString());
        field(main, "Homework answer").setText("1) 3/4 2) 5/6 3) 1/2 because 2/4 = 1/2");
        click(main, "Resubmit homework");
        settle("SUBMITTED");
        assertTrue(shows(main, "1) 3/4 2) 5/6 3) 1/2 because 2/4 = 1/2"));
        // After resubmitting, the status goes back to SUBMITTED and the resubmit button is gone.
        assertFalse(shows(main, "Resubmit homework"));
    }

    @Test
    public void attendanceCountsPresentAndAbsentOverAllRecordsAndListsTheLatestThirty() throws Exception {
        List<Map<String, Object>> attendance = table("attendance");
        // 37 records: days 1–30 PRESENT, 31–35 ABSENT, 36–37 LATE; day % 31 + 1 puts day 30 on 31
        // Oct and day 31 on 1 Oct.
        for (int day = 1; day <= 37; day++) {
            attendance.add(row("id", "at-x" + day, "studentId", "s-amani", "date", String.format("2026-10-%02d", day % 31 + 1),
                    "period", "Lesson " + day, "status", day <= 30 ? "PRESENT" : day <= 35 ? "ABSENT" : "LATE", "remarks", ""));
        }
        signIn();
        child("Amani Otieno");
        List<String> shown = texts(main);
        int present = shown.indexOf("Present records"), absent = shown.indexOf("Absent records");
        // 32 present is the 30 added plus the child's 2 existing; 6 absent is 5 plus 1. LATE
        // counts in neither total.
        assertEquals("32", shown.get(present - 1));
        assertEquals("6", shown.get(absent - 1));
        // Only 30 rows are listed, although more records exist.
        assertEquals(30, shown.stream().filter(t -> t.matches(".* · (Morning|Lesson \\d+)")).count());
        assertTrue(shows(main, "16 Dec 2026 · Morning"));
        // Day 31's record, on 1 Oct, is the oldest and falls outside the latest 30.
        assertFalse("the oldest", shows(main, "1 Oct 2026 · Lesson 31"));
        assertTrue(shows(main, "Showing the latest 30 attendance records."));

        // With these features off, the child page after a refresh shows only a general heading and
        // none of the sections.
        disable("ATTENDANCE", "EXAMS_GRADING", "QUIZZES_ASSIGNMENTS", "REPORT_CARDS_BASIC", "FEE_MANAGEMENT");
        open("Home", "Refresh school access");
        open("Refresh school access", "linked children");
        child("Amani Otieno");
        assertTrue(shows(main, "Your child’s school record"));
        for (String gone : new String[] {"Attendance", "Published results", "Homework for", "Download learner report", "View fees for"}) {
            assertFalse(gone, shows(main, gone));
        }
    }
}
