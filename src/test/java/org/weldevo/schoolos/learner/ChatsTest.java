/*
 * Tests the learner and parent messaging screens of MainActivity from end to end. Each test seeds
 * the school service's live tables (users, messages), signs in and taps labelled views, then
 * checks the visible texts and the rows the service stored. Some tests skip the UI and invoke
 * ActivityCallback or SchoolDataCallback directly with hand-built JSON, to check that a response
 * for another screen or peer is ignored. relay() puts a recording HttpServer between app and
 * service by changing the API base system property, so it records only requests made after it is
 * called. Every relay is kept in a list and stopped after each test.
 */
package org.weldevo.schoolos.learner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.learner.ui.ActivityCallback;
import app.learner.ui.SchoolDataCallback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import schoolservice.SchoolService;

/** Chats with teachers and school staff, and school notices, against the school-service stand-in. */
public class ChatsTest extends AppTestSupport {
    /**
     * Texts the tests expect in the existing conversation with user u-mwangi; the question must be
     * shown above the reply.
     */
    private static final String PETER_ASKED = "Could you explain question 2 again?";
    private static final String PETER_SAID = "Compare both fractions with the same denominator.";
    /**
     * Every relay started by relay(), kept so stopRelays can stop it; otherwise its server and
     * port would outlive the test.
     */
    private final List<HttpServer> relays = new ArrayList<>();

    @After
    public void stopRelays() {
        // A delay of 0 stops at once without waiting for open exchanges, which matters because the
        // live-updates stream never completes.
        for (HttpServer relay : relays) relay.stop(0);
    }

    private static MainActivity amani() { return signIn("amani.otieno@greenhill.example", "Amani-Learner-2026", false); }

    private static MainActivity grace() { return signIn("grace.otieno@greenhill.example", "Grace-Parent-2026", true); }

    /**
     * Depth-first walk of the view tree that returns the first Spinner found, or null when there
     * is none; the compose screen's recipient picker is found this way.
     */
    private static Spinner spinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Counts exact matches among all visible texts, so a test can prove that a sent message or a
     * heading is shown exactly once and not duplicated.
     */
    private static int count(Activity activity, String text) { return Collections.frequency(texts(activity), text); }

    /** A table of the stand-in's live data (users, messages), for a test to set up as the school's data would be. */
    private List<Map<String, Object>> table(String name) {
        return school.table(name);
    }

    /**
     * Linear scan by "id" that returns null for an unknown id, so callers that chain .get on the
     * result fail with NullPointerException.
     */
    private Map<String, Object> row(String table, String id) throws ReflectiveOperationException {
        for (Map<String, Object> row : table(table)) if (id.equals(row.get("id"))) return row;
        return null;
    }

    private void addMessage(String kind, String id, String from, String to, String subject, String text, String at, String readAt)
            throws ReflectiveOperationException {
        // Map.of rejects null values, so every value here must be non-null (an unknown user id
        // fails in row()). Sender and recipient names are copied from the users' fullName when the
        // row is built.
        Map<String, Object> message = new LinkedHashMap<>(Map.of("id", id, "kind", kind, "senderUserId", from, "recipientUserId", to,
                "senderName", row("users", from).get("fullName"), "recipientName", row("users", to).get("fullName"),
                "subject", subject, "message", text, "createdAt", at));
        // readAt goes in separately because it may be null for an unread message, which
        // LinkedHashMap accepts and Map.of does not.
        message.put("readAt", readAt);
        table("messages").add(message);
    }

    private void addChat(String id, String from, String to, String text, String at, String readAt) throws ReflectiveOperationException {
        // Every chat is a DIRECT_MESSAGE with the same fixed subject, which sets it apart from the
        // NOTICE rows used in the notice tests.
        addMessage("DIRECT_MESSAGE", id, from, to, "Learning conversation", text, at, readAt);
    }

    /** Points the app at a relay to the stand-in that records each request as "METHOD path body". */
    private List<String> relay() throws IOException {
        // Handler threads append to this list while the test thread reads it, so it must be
        // thread-safe.
        List<String> sent = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS choose a free port; the real port is read back when the API base is
        // set.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads: the live-updates stream stays open.
        relay.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
        // The root context matches every path, so every API call is recorded and forwarded.
        relay.createContext("/", exchange -> {
            // The body is read in full first so that it can be both recorded and sent on
            // unchanged.
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().toString();
            sent.add(exchange.getRequestMethod() + " " + path + " " + new String(body, UTF_8));
            // Forwards to the same path and query on the school service's port.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + school.port() + path).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            // Only the first value of each request header is forwarded.
            exchange.getRequestHeaders().forEach((key, values) -> connection.setRequestProperty(key, values.get(0)));
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            int code = connection.getResponseCode();
            // Responses of 400 and above come from the error stream, so the app still gets error
            // bodies; that stream can be null, which the check below allows for.
            InputStream answer = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(connection.getContentType()));
            // A length of 0 tells HttpServer to use chunked encoding, so bodies of unknown length,
            // including the long-lived updates stream, are passed on as they arrive.
            exchange.sendResponseHeaders(code, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer != null) answer.transferTo(out);
            }
        });
        relay.start();
        relays.add(relay);
        // The "/api" suffix is why recorded requests look like "PATCH /api/inbox/...".
        System.setProperty("schoolos.api.base", "http://127.0.0.1:" + relay.getAddress().getPort() + "/api");
        return sent;
    }

    // ---- the jobs

    @Test
    public void chatListFiltersSearchesPagesAndOpens() throws Exception {
        // Adds 21 learners (u-learner-01 to u-learner-21), each with one read chat dated day i, so
        // the chat from learner 21 is the newest and the one from learner 01 is the oldest.
        for (int i = 1; i <= 21; i++) {
            String id = String.format("u-learner-%02d", i);
            table("users").add(new LinkedHashMap<>(Map.of("id", id, "role", "STUDENT", "fullName", String.format("Learner %02d", i))));
            addChat("m-" + id, id, "u-amani", "Hello " + i, String.format("2026-10-%02dT08:00:00Z", i), "2026-10-30T08:00:00Z");
        }
        MainActivity activity = amani();
        tap(activity, "Chats");
        assertEquals("chat-list", activity.screen);
        // The existing conversation has one unread message, so its row puts the unread count
        // before the last message text.
        assertTrue(shows(activity, "1 new · " + PETER_SAID));
        assertTrue(shows(activity, "Learner 21"));
        // The oldest learner's chat does not fit on the first page, so the list needs a second
        // page; once it loads, the load-more control disappears.
        assertFalse(shows(activity, "Learner 01"));
        tap(activity, "Load more conversations");
        assertTrue(shows(activity, "Learner 01"));
        assertFalse(shows(activity, "Load more conversations"));

        // Search ignores case and also matches message text: "FRACTIONS" finds the conversation
        // whose last reply contains "fractions".
        field(activity, "Search chats").setText("FRACTIONS");
        assertTrue(shows(activity, "Peter Mwangi"));
        assertFalse(shows(activity, "Learner 21"));
        // Clearing the search restores the full list before the Unread and All filters are
        // checked.
        field(activity, "Search chats").setText("");

        // Every seeded learner chat already has readAt set, so the Unread filter leaves only the
        // conversation with an unread message.
        tap(activity, "Unread");
        assertTrue(shows(activity, "Peter Mwangi"));
        assertFalse(shows(activity, "Learner 21"));
        tap(activity, "All");
        assertTrue(shows(activity, "Learner 21"));

        tap(activity, "Peter Mwangi");
        assertEquals("chat", activity.screen);
        assertTrue(shows(activity, PETER_SAID));
    }

    @Test
    public void conversationShowsMarksReadKeepsDraftsAndSends() throws Exception {
        // A second, already read conversation, used to check that drafts are kept separately for
        // each peer.
        addChat("m-mary", "u-wanjiru", "u-amani", "Lab coats on Monday.", "2026-11-30T08:00:00Z", "2026-11-30T09:00:00Z");
        MainActivity activity = amani();
        tap(activity, "Chats");
        tap(activity, "Peter Mwangi");
        List<String> shown = texts(activity);
        // The index check against 0 rules out -1, which would otherwise pass the ordering
        // comparison.
        assertTrue(shown.indexOf(PETER_ASKED) >= 0 && shown.indexOf(PETER_ASKED) < shown.indexOf(PETER_SAID));
        // Opening the conversation marks its unread incoming message read at the service.
        assertNotNull(row("messages", "msg-3").get("readAt"));
        assertFalse(shows(activity, "Load earlier messages"));

        // The draft typed here must not appear in the other conversation and must come back when
        // this one is reopened.
        field(activity, "Your message").setText("So 3/4 is bigger than 2/3?");
        tap(activity, "Back");
        tap(activity, "Mary Wanjiru");
        assertEquals("", field(activity, "Your message").getText().toString());
        tap(activity, "Back");
        tap(activity, "Peter Mwangi");
        EditText message = field(activity, "Your message");
        assertEquals("So 3/4 is bigger than 2/3?", message.getText().toString());

        // A message of only spaces is rejected with a status text and no request is sent.
        message.setText("   ");
        tap(activity, "Send");
        assertEquals("Write your question or reply first.", activity.statusView.getText().toString());
        message.setText("So 3/4 is bigger than 2/3?");
        // Clicked without settling, so the pending "Sending…" status can be read before settle()
        // lets the request finish.
        target(activity, "Send").performClick();
        assertEquals("Sending…", activity.statusView.getText().toString());
        settle(activity);
        // After sending, the message is shown exactly once, the box and status are cleared, and
        // the draft entry for this peer is removed from the session's chatDrafts.
        assertEquals(1, count(activity, "So 3/4 is bigger than 2/3?"));
        assertEquals("", message.getText().toString());
        assertEquals(View.GONE, activity.statusView.getVisibility());
        assertNull(activity.api.session.getJSONObject("chatDrafts").opt("u-mwangi"));
        // The newest row in the messages table is the one the app has just stored through the
        // service.
        Map<String, Object> sent = table("messages").get(table("messages").size() - 1);
        assertEquals("u-mwangi", sent.get("recipientUserId"));
        assertEquals("So 3/4 is bigger than 2/3?", sent.get("message"));
    }

    @Test
    public void newChatFromATestPutsItsTeacherFirst() throws Exception {
        MainActivity activity = amani();
        tap(activity, "Tests");
        // Opening a test and asking about it opens the teacher picker with that test's teacher
        // listed above the other teachers.
        tap(activity, "Cells and living things");
        tap(activity, "Ask a teacher about this test");
        assertEquals("teacher-picker", activity.screen);
        List<String> shown = texts(activity);
        int mary = shown.indexOf("Mary Wanjiru");
        assertTrue(mary >= 0 && mary < shown.indexOf("Baraka Kamau") && mary < shown.indexOf("Peter Mwangi"));

        // The picker search matches part of a name and ignores case: "zaw" finds only the matching
        // person.
        field(activity, "Find a teacher or learner").setText("zaw");
        assertTrue(shows(activity, "Zawadi Otieno"));
        assertFalse(shows(activity, "Mary Wanjiru"));
        field(activity, "Find a teacher or learner").setText("");

        tap(activity, "Mary Wanjiru");
        assertEquals("chat", activity.screen);
        assertTrue(shows(activity, "About Cells and living things"));
        field(activity, "Your message").setText("Do plant cells have walls?");
        tap(activity, "Send");
        Map<String, Object> sent = table("messages").get(table("messages").size() - 1);
        assertEquals("u-wanjiru", sent.get("recipientUserId"));
        // A chat started from a test carries that test's quizId and uses its title as the subject.
        assertEquals("q-cells", sent.get("quizId"));
        assertEquals("Cells and living things", sent.get("subject"));
        // The "About …" heading for the test is shown once, not repeated after the send.
        assertEquals(1, count(activity, "About Cells and living things"));
    }

    @Test
    public void schoolNoticesListMarksNewOpensAndRefreshes() throws Exception {
        // One unread notice to the parent and one the parent sent, which is listed with a "To …"
        // label instead of a new-message button.
        addMessage("NOTICE", "msg-sports", "u-principal", "u-grace", "Sports day", "Sports day is on Friday.", "2026-12-03T08:00:00Z", null);
        addMessage("NOTICE", "msg-mine", "u-grace", "u-mwangi", "Homework help", "Amani needs help.", "2026-11-25T08:00:00Z", null);
        MainActivity activity = grace();
        tap(activity, "Updates");
        tap(activity, "Read Term 3 fees");
        assertEquals("message", activity.screen);
        assertTrue(shows(activity, "School Office") && shows(activity, "Term 3 fee invoices are now available in the app."));
        // Reading a notice sets readAt on its row at the service.
        assertNotNull(row("messages", "msg-4").get("readAt"));

        tap(activity, "Back to messages");
        assertEquals("message-list", activity.screen);
        List<String> shown = texts(activity);
        // After the first notice is read, only the new notice still has the unread button; the
        // read notice and the parent's own notice use "Open message", hence the count of two.
        assertEquals(1, count(activity, "Read message · new"));
        int fresh = shown.indexOf("Read message · new");
        // The list runs newest first: the new notice's title, then its button, then the older
        // outgoing notice.
        assertTrue(shown.indexOf("Sports day") < fresh && fresh < shown.indexOf("To Peter Mwangi"));
        assertEquals(2, count(activity, "Open message"));

        tap(activity, "Read message · new");
        assertEquals("message", activity.screen);
        assertNotNull(row("messages", "msg-sports").get("readAt"));
        tap(activity, "Back to messages");
        assertEquals(0, count(activity, "Read message · new"));
        // Added after the list has loaded, so it appears only after Refresh reloads from the
        // service.
        addMessage("NOTICE", "msg-late", "u-office", "u-grace", "Closing early", "School closes at noon.", "2026-12-04T08:00:00Z", null);
        tap(activity, "Refresh messages");
        assertEquals("message-list", activity.screen);
        assertTrue(shows(activity, "Closing early"));
    }

    @Test
    public void writingANoticeOrAReply() throws Exception {
        MainActivity activity = amani();
        tap(activity, "School notices");
        assertEquals("message-list", activity.screen);
        tap(activity, "Read message · new");
        assertEquals("message", activity.screen);
        assertNotNull(row("messages", "msg-1").get("readAt"));
        // A reply fixes the recipient to the original sender by disabling the picker and fills in
        // the subject from the original notice.
        tap(activity, "Reply");
        assertEquals("compose", activity.screen);
        Spinner to = spinner(activity.content);
        assertEquals("Ruth Chebet · principal", to.getSelectedItem());
        assertFalse(to.isEnabled());
        assertEquals("Science fair", field(activity, "Subject").getText().toString());
        // Leading and trailing spaces are trimmed before sending, as the stored message shows.
        field(activity, "Message").setText("  I will bring my project.  ");
        tap(activity, "Send message");
        assertEquals("Message sent to your school.", activity.statusView.getText().toString());
        Map<String, Object> reply = table("messages").get(table("messages").size() - 1);
        assertEquals("u-principal", reply.get("recipientUserId"));
        // replyToId links the reply to the notice it answers; a fresh notice has none.
        assertEquals("msg-1", reply.get("replyToId"));
        assertEquals("I will bring my project.", reply.get("message"));

        tap(activity, "Write to your school");
        to = spinner(activity.content);
        assertTrue(to.isEnabled());
        tap(activity, "Send message");
        assertEquals("Enter a subject and message.", activity.statusView.getText().toString());
        EditText subject = field(activity, "Subject");
        // The subject field caps input: 200 characters typed leave 160.
        subject.setText("x".repeat(200));
        assertEquals(160, subject.getText().length());
        subject.setText("Library books");
        field(activity, "Message").setText("Can I borrow two books this week?");
        // Finds the picker index of the office entry by its label, since the order of recipients
        // is not fixed here.
        int office = 0;
        while (!"School Office · staff".equals(to.getItemAtPosition(office))) office++;
        to.setSelection(office);
        tap(activity, "Send message");
        assertEquals("message-list", activity.screen);
        assertTrue(shows(activity, "Message sent to your school.") && shows(activity, "To School Office") && shows(activity, "Library books"));
        Map<String, Object> notice = table("messages").get(table("messages").size() - 1);
        assertEquals("NOTICE", notice.get("kind"));
        assertEquals("u-office", notice.get("recipientUserId"));
        assertNull(notice.get("replyToId"));
    }

    // ---- the rules they rest on

    @Test
    public void pagesForAnotherScreenOrPersonAreDropped() throws Exception {
        MainActivity activity = amani();
        tap(activity, "Chats");
        int conversations = activity.conversations.size();
        tap(activity, "Peter Mwangi");
        // A chat-list page with a next cursor, delivered while the conversation screen is open.
        JSONObject list = new JSONObject().put("conversations", new JSONArray()
                .put(new JSONObject().put("peerId", "u-wanjiru").put("peerName", "Mary Wanjiru"))).put("nextCursor", "c");
        new ActivityCallback(activity, 1).invoke(list);
        new ActivityCallback(activity, 7).invoke(list);
        // Neither callback may change the conversation list, because the screen it was requested
        // for is no longer showing.
        assertEquals(conversations, activity.conversations.size());

        // A message page for a peer other than the open one is not merged or shown.
        new SchoolDataCallback(activity, "u-wanjiru", null, 0).invoke(page("m-stray", "u-wanjiru", "Stray from Mary"));
        assertFalse(activity.messages.containsKey("m-stray") || shows(activity, "Stray from Mary"));
        // A page for the open peer is merged into messages and rendered.
        new SchoolDataCallback(activity, "u-mwangi", null, 0).invoke(page("m-live", "u-mwangi", "Live from Peter"));
        assertTrue(activity.messages.containsKey("m-live") && shows(activity, "Live from Peter"));

        tap(activity, "Back");
        assertEquals("chat-list", activity.screen);
        // After going back to the list, a late page for that same peer is ignored.
        new SchoolDataCallback(activity, "u-mwangi", null, 0).invoke(page("m-late", "u-mwangi", "Late from Peter"));
        assertFalse(activity.messages.containsKey("m-late"));
    }

    /**
     * A one-message page addressed to u-amani and already read, with nextCursor set so it looks
     * like a page with more history.
     */
    private static JSONObject page(String id, String from, String text) throws Exception {
        return new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("id", id).put("senderUserId", from)
                .put("recipientUserId", "u-amani").put("message", text).put("createdAt", "2026-12-05T08:00:00Z")
                .put("readAt", "2026-12-05T08:00:00Z"))).put("nextCursor", "m-older");
    }

    @Test
    public void earlierPagesKeepTheirCursorWhenTheNewestIsReloaded() throws Exception {
        // 58 chats alternating direction, one per minute, so "Earlier 00" is the oldest and
        // "Earlier 57" the newest of them.
        for (int i = 0; i < 58; i++) {
            addChat(String.format("m-early-%02d", i), i % 2 == 0 ? "u-mwangi" : "u-amani", i % 2 == 0 ? "u-amani" : "u-mwangi",
                    String.format("Earlier %02d", i), String.format("2026-11-01T10:%02d:00Z", i), "2026-11-02T10:00:00Z");
        }
        MainActivity activity = amani();
        tap(activity, "Chats");
        tap(activity, "Peter Mwangi");
        // With the two existing messages there are 60 in all; the newest 50 are Earlier 10 to 57
        // (48 messages) plus those 2, so Earlier 09 is not loaded yet.
        assertEquals(50, activity.messages.size());
        assertFalse(shows(activity, "Earlier 09"));
        assertTrue(shows(activity, "Earlier 10"));

        tap(activity, "Load earlier messages");
        // Loading earlier adds the last 10, giving 58 + 2 = 60, and no history is left, so the
        // control goes away.
        assertEquals(60, activity.messages.size());
        List<String> shown = texts(activity);
        assertTrue(shown.indexOf("Earlier 00") >= 0 && shown.indexOf("Earlier 00") < shown.indexOf("Earlier 57"));
        assertFalse(shows(activity, "Load earlier messages"));

        field(activity, "Your message").setText("One more question");
        tap(activity, "Send");
        assertEquals(61, activity.messages.size());
        assertTrue(shows(activity, "Earlier 00") && shows(activity, "One more question"));
        // Sending reloads the newest page but keeps the earlier messages loaded and leaves the
        // cursor null, so the load-earlier control does not come back.
        assertNull(activity.earlierChatCursor);
        assertFalse(shows(activity, "Load earlier messages"));
    }

    @Test
    public void recipientsFollowTheRole() throws Exception {
        MainActivity learner = amani();
        tap(learner, "Chats");
        tap(learner, "Start a new chat");
        // A learner's new-chat picker lists teachers and fellow learners but not the principal or
        // the office.
        assertTrue(shows(learner, "Peter Mwangi") && shows(learner, "Baraka Kamau"));
        assertFalse(shows(learner, "Ruth Chebet") || shows(learner, "School Office"));

        // Changes the live user rows, so the next picker load finds no active teacher or learner
        // and shows the status text instead.
        for (String id : List.of("u-mwangi", "u-wanjiru", "u-baraka", "u-zawadi")) row("users", id).put("active", false);
        tap(learner, "Back");
        tap(learner, "Start a new chat");
        assertEquals("No active teachers or fellow learners are available. Contact your school office.",
                learner.statusView.getText().toString());
        // School notices stay reachable even though no chat partner is available.
        tap(learner, "School notices");
        assertEquals("message-list", learner.screen);
        assertTrue(shows(learner, "Science fair"));
        tap(learner, "Account");
        tap(learner, "Sign out");

        MainActivity parent = grace();
        tap(parent, "Updates");
        tap(parent, "Talk to school staff");
        tap(parent, "Message school staff");
        assertEquals("teacher-picker", parent.screen);
        assertTrue(shows(parent, "Ruth Chebet") && shows(parent, "School Office"));
        // The views are cleared so that anything visible afterwards comes only from the callback's
        // rendering.
        parent.content.removeAllViews();
        JSONArray people = new JSONArray();
        String[][] roles = {{"Deputy Head", "DEPUTY"}, {"Class Teacher", "TEACHER"}, {"A Learner", "STUDENT"}, {"A Parent", "PARENT"}, {"No Role", ""}};
        for (String[] person : roles) people.put(new JSONObject().put("id", "u-" + person[1]).put("fullName", person[0]).put("role", person[1]));
        // For the parent, only DEPUTY and TEACHER entries are shown; STUDENT, PARENT and an empty
        // role are left out.
        new SchoolDataCallback(parent, null, null, 1).invoke(people);
        assertTrue(shows(parent, "Deputy Head") && shows(parent, "Class Teacher"));
        assertFalse(shows(parent, "A Learner") || shows(parent, "A Parent") || shows(parent, "No Role"));
    }

    @Test
    public void onlyUnreadMessagesToYouAreMarkedRead() throws Exception {
        // An unread message the learner sent, and an incoming message already read; neither may be
        // marked read.
        addChat("m-mine-unread", "u-amani", "u-mwangi", "Are you there?", "2026-12-02T16:10:00Z", null);
        addChat("m-read", "u-mwangi", "u-amani", "See you in class.", "2026-12-02T16:20:00Z", "2026-12-02T17:00:00Z");
        MainActivity activity = amani();
        tap(activity, "Chats");
        // The relay starts after the list loads, so only requests from opening the conversation
        // are recorded.
        List<String> sent = relay();
        tap(activity, "Peter Mwangi");
        tap(activity, "Back");
        tap(activity, "Peter Mwangi");
        List<String> marks = new ArrayList<>();
        for (String request : sent) if (request.contains("/read")) marks.add(request);
        // Opening the conversation twice gives one PATCH, listing only the unread incoming
        // message; the second visit has nothing left to mark.
        assertEquals(List.of("PATCH /api/inbox/conversations/u-mwangi/read {\"ids\":[\"msg-3\"]}"), marks);
        assertNull(row("messages", "m-mine-unread").get("readAt"));
    }
}
