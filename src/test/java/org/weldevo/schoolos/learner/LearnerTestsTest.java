package org.weldevo.schoolos.learner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolservice.SchoolService;

/** The learner's Tests tab and timed attempts, from the app's start against the school-service stand-in. */
public class LearnerTestsTest extends AppTestSupport {
    /**
     * Each title is both a row's content description, which `rows` collects, and text shown on the
     * details screen.
     */
    private static final String FRACTIONS = "Fractions check", CELLS = "Cells and living things";

    /** The app as the launcher opens it. */
    private static Activity launch() {
        // MAIN plus LAUNCHER with an explicit class name, so WelcomeActivity receives the same
        // intent a launcher tap gives it.
        return start(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), WelcomeActivity.class.getName()));
    }

    /**
     * Takes the intent the previous activity started, checks that it targets the expected class,
     * and starts that very intent so its extras carry over.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Welcome, "I'm a learner", "Use email and password", then Amani's email sign-in; returns at Home. */
    private static MainActivity signIn() {
        Activity welcome = launch();
        click(welcome, "I'm a learner");
        Activity access = follow(welcome, LearnerAccessActivity.class);
        click(access, "Use email and password");
        MainActivity main = follow(access, MainActivity.class);
        fill(main, "amani.otieno@greenhill.example", "Amani-Learner-2026");
        press(main, "Sign in");
        settle(main, "home");
        return main;
    }

    /**
     * Polls until the screen name matches and no progress shows; on timeout it rethrows with every
     * visible text, so a failure shows where the app stopped instead.
     */
    private static void settle(MainActivity main, String screen) {
        try {
            waitUntil(() -> main.screen.equals(screen) && !main.hasProgress());
        } catch (AssertionError e) {
            throw new AssertionError("not at " + screen + ": " + texts(main), e);
        }
    }

    /** Taps the visible control (button, row, tab, option) with that text or description, once no request runs. */
    private static void press(MainActivity main, String label) {
        // Waiting first keeps a tap from landing on a screen that a running request is about to
        // replace.
        settle(main);
        click(main, label);
    }

    /** Titles of the rows (tests, people) on the screen, in order. */
    private static List<String> rows(MainActivity main) {
        List<String> out = new ArrayList<>();
        rows(main.content, out);
        return out;
    }

    /**
     * Depth-first walk, so rows come out in screen order; a clickable LinearLayout with a
     * description counts as one row and its children are not searched.
     */
    private static void rows(View view, List<String> out) {
        if (view instanceof LinearLayout && view.isClickable() && view.getContentDescription() != null) {
            out.add(view.getContentDescription().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> subjectChoices(MainActivity main) {
        // The subject chips are the siblings of "All subjects", in their on-screen order; each
        // child of that row is cast to Button.
        ViewGroup row = (ViewGroup) find(main, "All subjects").getParent();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) out.add(((Button) row.getChildAt(i)).getText().toString());
        return out;
    }

    private static void openTests(MainActivity main) {
        press(main, "Tests");
        settle(main, "tests");
    }

    private static void openTest(MainActivity main, String title) {
        press(main, title);
        settle(main, "test");
    }

    /** Starts (or resumes) the attempt from the details screen with the given button. */
    private static void begin(MainActivity main, String button) {
        press(main, button);
        settle(main, "quiz");
    }

    /** Back during a test asks first; Leave returns to the Tests tab. */
    private static void leave(MainActivity main) {
        // Back during an attempt raises a confirm dialog, and its positive button is the "Leave"
        // choice.
        press(main, "Back");
        answer("Leave this test?", DialogInterface.BUTTON_POSITIVE);
        settle(main, "tests");
    }

    /** The phone closes the app at once, so a save still waiting never runs; later the launcher opens the test again. */
    private MainActivity closeAndReopen(MainActivity main, long later) {
        lifecycle(main).pause().stop().destroy();
        school.advanceClock(later);
        MainActivity again = follow(launch(), MainActivity.class);
        settle(again, "test");
        return again;
    }

    private static void answer(String title, int button) {
        // The title check makes the test fail if a different dialog is on top; idling the main
        // looper afterwards lets the button's handlers finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsMatch(Activity activity, String regex) {
        // String.matches needs the regex to cover the whole text, not a part of it.
        return texts(activity).stream().anyMatch(text -> text.matches(regex));
    }

    private static boolean checked(MainActivity main, String option) {
        return ((RadioButton) find(main, option)).isChecked();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The stand-in's own records, for data no seed holds and for what the school has saved. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> stored(String name) {
        try {
            Field field = SchoolService.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Map<String, Object>) field.get(school);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<Map<String, Object>> records(String list) {
        return school.table(list);
    }

    private void addQuiz(String id, String title, String subject) {
        synchronized (school) {
            // Copies the first quiz so the new one keeps all of its other fields and differs only
            // in id, title and subject.
            Map<String, Object> quiz = new LinkedHashMap<>(records("quizzes").get(0));
            quiz.put("id", id);
            quiz.put("title", title);
            quiz.put("subject", subject);
            records("quizzes").add(quiz);
        }
    }

    private void publish(boolean published) {
        synchronized (school) {
            // Every quiz except "q-draft" gets the status; "q-draft" keeps whatever status it had.
            for (Map<String, Object> quiz : records("quizzes"))
                if (!quiz.get("id").equals("q-draft")) quiz.put("status", published ? "PUBLISHED" : "DRAFT");
        }
    }

    /** The answer the school holds for Amani's running attempt. */
    @SuppressWarnings("unchecked")
    private Object saved(String quiz, String question) {
        synchronized (school) {
            // Sessions are keyed "quizId|s-amani"; no session, for example after submitting, gives
            // null rather than an exception.
            Map<String, Object> session = (Map<String, Object>) stored("quizSessions").get(quiz + "|s-amani");
            return session == null ? null : ((Map<String, Object>) session.get("answers")).get(question);
        }
    }

    // Job 1
    @Test
    public void testsTabListsTheClassTestsOrSaysAllCaughtUpAndRefreshes() {
        MainActivity main = signIn();
        // Unpublishing after sign-in but before the tab opens makes the first list request find no
        // tests.
        publish(false);
        openTests(main);
        assertTrue(shows(main, "You're all caught up"));
        assertTrue(rows(main).isEmpty());

        publish(true);
        // The refresh fetches again, so the tests published above now appear.
        press(main, "Refresh tests");
        settle(main, "tests");
        assertTrue(shows(main, "2 class tests · Find your next challenge"));
        assertEquals(List.of(FRACTIONS, CELLS), rows(main));
        assertTrue(shows(main, "Mathematics · 20 minutes") && shows(main, "Science · 15 minutes"));
        assertTrue(find(main, "Search tests") instanceof EditText);
        assertEquals(List.of("All subjects", "Mathematics", "Science"), subjectChoices(main));
        assertTrue(find(main, "All subjects").isSelected());
    }

    // Job 2
    @Test
    public void testDetailsShowTheTestItsEarlierResultAndTheWayOn() {
        // A submitted attempt on the cells test with canRetry false, added before sign-in: its
        // details show the score 1 of 2 as "1.0 / 2.0" and offer no way to start.
        records("attempts").add(new LinkedHashMap<>(Map.of("id", "att-1", "quizId", "q-cells", "studentId", "s-amani",
                "status", "SUBMITTED", "score", 1, "maxScore", 2, "canRetry", false)));
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        assertTrue(texts(main).containsAll(List.of("Test details", FRACTIONS, "Mathematics · 20 minutes",
                "Simplify where you can.", "Start or resume test", "Ask a teacher about this test", "Back to tests")));
        // The fractions test has no earlier attempt, so no score line shows.
        assertFalse(shows(main, "points"));

        press(main, "Back to tests");
        settle(main, "tests");
        openTest(main, CELLS);
        assertTrue(shows(main, "Answer each question. Your answers save while you work. The school server controls the deadline."));
        assertTrue(shows(main, "1.0 / 2.0 points"));
        assertFalse(shows(main, "Start or resume test") || shows(main, "Practise again"));
    }

    // Job 3
    @Test
    public void takingATestShowsTimerQuestionsAndJumpBarAndSavesEachAnswer() {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        begin(main, "Start or resume test");
        // Either value passes, depending on whether a countdown tick has already run.
        assertTrue(showsMatch(main, "Time left (20:00|19:59)"));
        assertTrue(texts(main).containsAll(List.of(FRACTIONS, "0 of 3 answered", "QUESTION 1  ·  2 points",
                "What is 1/2 + 1/4?", "Which is larger?", "Write 0.5 as a fraction in lowest terms.", "Submit answers")));
        assertTrue(find(main, "3/4") instanceof RadioButton && find(main, "2/3") instanceof RadioButton);
        // Kept from before the answers, so the check below also needs this same view to stay on
        // screen and be marked answered.
        View third = find(main, "Go to question 3");

        press(main, "3/4");
        field(main, "Your answer").setText("1/2");
        assertTrue(shows(main, "2 of 3 answered"));
        assertTrue(find(main, "Go to question 1").isSelected() && third.isSelected() && !find(main, "Go to question 2").isSelected());
        assertNull(saved("q-fractions", "q1"));
        idleFor(Duration.ofMillis(1500));
        waitUntil(() -> "3/4".equals(saved("q-fractions", "q1")) && "1/2".equals(saved("q-fractions", "q3")));

        // The phone opens the app again five minutes later: the running test is offered, its time from the school's clock.
        school.advanceClock(5 * 60_000);
        Activity welcome = launch();
        MainActivity again = follow(welcome, MainActivity.class);
        settle(again, "test");
        // The school records the attempt's start, so resuming five minutes later leaves 20:00 −
        // 5:00 = 15:00, and a few seconds more give "14:5x"; the message argument prints the texts
        // on failure.
        begin(again, "Start or resume test");
        // "2/6" was never chosen in this attempt, so it must stay unchecked.
        assertTrue(checked(again, "3/4") && !checked(again, "2/6"));
        assertEquals("1/2", field(again, "Your answer").getText().toString());
        assertTrue(texts(again).toString(), showsMatch(again, "Time left 14:5\\d"));
    }

    // Job 4
    @Test
    public void submitAsksFirstThenShowsTheScoreAndPractiseAgain() {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        begin(main, "Start or resume test");
        press(main, "3/4");
        press(main, "2/3");
        field(main, "Your answer").setText("1/3");
        press(main, "Submit answers");
        // The negative button cancels, so the attempt and the quiz screen stay.
        answer("Submit this test?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("quiz", main.screen);

        press(main, "Submit answers");
        answer("Submit this test?", DialogInterface.BUTTON_POSITIVE);
        settle(main, "result");
        // The school scores the three answers as 4 of 5 points, and question 1 alone is worth 2.
        assertTrue(texts(main).containsAll(List.of("Your result", FRACTIONS, "4.0 / 5.0 points", "Review and practise again", "Back to tests")));
        assertNull(main.quizAttempt);
        assertFalse(main.api.session.has("draft"));
        assertNull(saved("q-fractions", "q1"));

        press(main, "Review and practise again");
        // The details now show the score and "Practise again" in place of the start button.
        settle(main, "test");
        assertTrue(shows(main, "4.0 / 5.0 points") && shows(main, "Practise again"));
    }

    // Job 5
    @Test
    public void askingForHelpOpensTheTeacherPickerWithTheTestAsContext() {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        press(main, "Ask a teacher about this test");
        settle(main, "teacher-picker");
        // The first teacher in the picker differs between the two tests: Peter Mwangi here, Mary
        // Wanjiru for the cells test.
        assertEquals("Peter Mwangi", rows(main).get(0));
        press(main, "Peter Mwangi");
        settle(main, "chat");
        assertTrue(shows(main, "About " + FRACTIONS));

        openTests(main);
        openTest(main, CELLS);
        begin(main, "Start or resume test");
        // Help from a running test first asks to leave; confirming ends the attempt before the
        // picker opens.
        press(main, "Ask a teacher for help");
        answer("Leave this test?", DialogInterface.BUTTON_POSITIVE);
        settle(main, "teacher-picker");
        assertNull(main.quizAttempt);
        assertEquals("Mary Wanjiru", rows(main).get(0));
        press(main, "Mary Wanjiru");
        settle(main, "chat");
        assertTrue(shows(main, "About " + CELLS));
    }

    // Rules: subject choices are All subjects then the distinct non-blank subjects sorted; search and subject filter together;
    // a kept choice no test has any more falls back to All subjects
    @Test
    public void subjectChoicesAreDistinctAndSortedAndFilterTogetherWithTheSearch() {
        // "Ratios" repeats Mathematics and " " is blank, so neither adds a chip: 2 seeded plus 3
        // added make 5 tests but only 3 subjects.
        addQuiz("q-poems", "Poems we love", "English");
        addQuiz("q-ratios", "Ratios", "Mathematics");
        addQuiz("q-review", "Mixed review", " ");
        MainActivity main = signIn();
        openTests(main);
        assertTrue(shows(main, "5 class tests"));
        assertEquals(List.of("All subjects", "English", "Mathematics", "Science"), subjectChoices(main));

        press(main, "Mathematics");
        assertEquals(List.of(FRACTIONS, "Ratios"), rows(main));
        EditText search = (EditText) find(main, "Search tests");
        // Upper-case "FRAC" still matches "Fractions check", so the search ignores case.
        search.setText("FRAC");
        assertEquals(List.of(FRACTIONS), rows(main));
        press(main, "Science");
        // Mathematics is dropped for Science but "FRAC" stays, and no science title matches it.
        assertTrue(rows(main).isEmpty() && shows(main, "No tests match your search."));
        press(main, "All subjects");
        // "Poems we love" matches "english" only through its subject, so the search also looks at
        // subjects.
        search.setText("english");
        assertEquals(List.of("Poems we love"), rows(main));

        press(main, "English");
        search.setText("");
        synchronized (school) {
            // The English test is removed while English is still the chosen chip; after the
            // refresh no test has that subject, so the choice falls back.
            records("quizzes").removeIf(quiz -> quiz.get("id").equals("q-poems"));
        }
        press(main, "Refresh tests");
        settle(main, "tests");
        assertEquals(List.of(FRACTIONS, CELLS, "Ratios", "Mixed review"), rows(main));
        assertTrue(find(main, "All subjects").isSelected());
    }

    // Rules: the phone's draft wins only for the same attempt (quiz and startedAt) while it runs by the school's clock
    @Test
    public void draftWinsOnlyForTheSameAttemptWhileItRunsByTheSchoolsClock() {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        begin(main, "Start or resume test");
        press(main, "3/4");
        // Leaving saves "3/4" to the school; then "2/6" is chosen and the app closed at once, so
        // "2/6" lives only in the phone's draft for the same running attempt.
        leave(main);
        waitUntil(() -> "3/4".equals(saved("q-fractions", "q1")));
        openTest(main, FRACTIONS);
        begin(main, "Start or resume test");
        press(main, "2/6");
        main = closeAndReopen(main, 0);
        begin(main, "Start or resume test");
        assertTrue(checked(main, "2/6") && !checked(main, "3/4"));
        leave(main);

        // The school closed that attempt (deadline and grace passed) with its own copy; a new attempt starts empty.
        school.advanceClock(22 * 60_000);
        openTest(main, FRACTIONS);
        // The closed attempt was scored from the school's copy ("3/4" on the 2-point question),
        // not from the phone's "2/6".
        assertTrue(shows(main, "2.0 / 5.0 points"));
        begin(main, "Practise again");
        assertTrue(shows(main, "0 of 3 answered") && !checked(main, "2/6"));

        // The same attempt past its deadline by the school's clock: the school's answers are submitted, not the draft.
        press(main, "3/4");
        idleFor(Duration.ofMillis(1500));
        waitUntil(() -> "3/4".equals(saved("q-fractions", "q1")));
        press(main, "2/6");
        // 20 min + 5 s passes the 20-minute limit but stays under the 22 minutes that closed the
        // earlier attempt; on reopening, the result of 2.0 matches only the school's "3/4", so the
        // draft's "2/6" was not submitted.
        main = closeAndReopen(main, 20 * 60_000 + 5_000);
        press(main, "Practise again");
        settle(main, "result");
        assertTrue(shows(main, "2.0 / 5.0 points"));
    }

    // Rule: the status of a save that a newer change overtook is ignored; the newest save's status shows
    @Test
    public void staleSaveStatusIsIgnored() throws Exception {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, FRACTIONS);
        begin(main, "Start or resume test");
        school.advanceClock(22 * 60_000);
        CountDownLatch held = new CountDownLatch(1);
        // Blocks the background executor on the latch, so the save started after 1500 ms waits
        // behind it while "2/6" becomes the newer change.
        main.backgroundExecutor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        press(main, "3/4");
        idleFor(Duration.ofMillis(1500));
        press(main, "2/6");
        held.countDown();
        // Awaiting an empty task makes sure the held work has run before the main looper handles
        // its results.
        main.backgroundExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The failure of the overtaken save is not shown; the earlier status stays.
        assertTrue(shows(main, "Answers saved to your school"));

        idleFor(Duration.ofMillis(1500));
        // The newest save runs after another 1500 ms, fails, and its message shows.
        waitUntil(() -> shows(main, "Could not save to your school yet. Your answers stay on this phone."));
    }

    // Rule: when the countdown runs out the answers are submitted without the learner
    @Test
    public void answersAreSubmittedWhenTheTimeRunsOut() {
        MainActivity main = signIn();
        openTests(main);
        openTest(main, CELLS);
        begin(main, "Start or resume test");
        // Starting and then leaving creates the attempt; 14 minutes later only 1 minute of the
        // 15-minute test is left.
        leave(main);
        school.advanceClock(14 * 60_000);
        openTest(main, CELLS);
        begin(main, "Start or resume test");
        press(main, "Nucleus");
        // Both clocks move together: the school's clock for the deadline and the looper's clock
        // for the countdown ticks; at 14:50 there are still 10 s left.
        school.advanceClock(50_000);
        idleFor(Duration.ofSeconds(50));
        assertEquals("quiz", main.screen);

        // At 15:00 the countdown runs out and the app submits "Nucleus" on its own, which scores 1
        // of 2.
        school.advanceClock(10_000);
        idleFor(Duration.ofSeconds(10));
        settle(main, "result");
        assertTrue(shows(main, "1.0 / 2.0 points"));
    }
}
