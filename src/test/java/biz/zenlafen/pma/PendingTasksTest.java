/*
 * Exercises the Pending tab and the screens its rows open: answering a questionnaire, confirming
 * or rejecting a request, and joining by attendee code. Each test signs in, opens the list through
 * pending(), finds a row by its text and clicks its action button. The effects are then checked
 * directly in Backend.state(). Some tests edit that state first (dates, statuses, cached prefs) to
 * steer what the app sees. Rows are built through the adapter's getView, so rows below the screen
 * are found as well, headers and footers included.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Dates;
import backend.Model.Answer;
import backend.Model.Feedback;
import backend.Reports;
import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pending tab, answering, confirming a request and the attendee code. */
@RunWith(RobolectricTestRunner.class)
public class PendingTasksTest {

    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void pendingTabShowsRowsBadgeAndAfterRefreshTheEmptyText() throws Exception {
        MainActivity main = Screens.signIn("nina@acme.example");
        ListView list = pending(main);
        // This user starts with exactly two pending rows.
        assertEquals(2, list.getAdapter().getCount());
        View training = row(list, "Training feedback:\nSafety training (SAFE24)");
        assertTrue(Screens.texts(training).contains("Olivia Grant asked for your feedback"));
        Button evaluate = training.findViewById(R.id.actionBtn);
        // The training row's button counts down, so its label is matched by pattern once the first
        // tick has set it.
        Screens.waitFor(() -> evaluate.getText().toString().matches("Evaluate\n\\d{3}:\\d\\d:\\d\\d"));
        assertEquals("Choose the assessors for your assessment.\nSelect\n", Screens.texts(row(list, "Choose the assessors")));
        // The badge text is the row count with a space on each side.
        assertEquals(" 2 ", ((TextView) main.findViewById(R.id.badge)).getText().toString());

        // These two edits are what should leave the list empty after the refresh, as the asserts
        // below expect.
        State s = Backend.state();
        s.answer(83).answerDate = Dates.format(Dates.today());
        s.participant(3).status = "2";
        SwipeRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field; it is read by reflection so a
        // refresh can be fired without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Screens.waitFor(() -> main.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.badge).getVisibility());
        // The default of -1 tells a missing count apart from the expected stored 0.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).getInt("pendingTaskCount", -1));
    }

    @Test
    public void countdownsStopWhenThePendingTabCloses() {
        MainActivity main = Screens.signIn("nina@acme.example");
        Button evaluate = row(pending(main), "Training feedback:\nSafety training (SAFE24)").findViewById(R.id.actionBtn);
        Screens.waitFor(() -> evaluate.getText().toString().startsWith("Evaluate\n"));
        main.findViewById(R.id.homeBtn).performClick();
        // Idling runs the tab switch, so that any countdown still running afterwards would show up
        // as a changed label.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = evaluate.getText().toString();
        // Three seconds of looper time pass; an unchanged label proves the countdown stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, evaluate.getText().toString());
    }

    @Test
    public void evaluateStoresTheAnswersWhichCountInReportsAndTheRowLeaves() {
        MainActivity main = Screens.signIn("sara@acme.example");
        click(row(pending(main), "Leadership:\nSara Lane"));
        EvaluateActivity evaluate = Screens.next(EvaluateActivity.class);
        ListView list = questionnaire(evaluate);
        // This row() call has no result to use; it serves as an assertion, since row() throws when
        // no row shows the header text.
        row(list, "Leadership: please evaluate yourself.");
        String first = Screens.texts(row(list, "Sets a clear direction for the team."));
        assertTrue(first.contains("Never") && first.contains("Always"));
        assertTrue(Screens.texts(row(list, "Weighs the views of others before deciding.")).contains("No opinion"));
        for (String q : new String[]{"Sets a clear", "Explains how", "Makes decisions", "Weighs the views"}) {
            row(list, q).findViewById(R.id.p_4).performClick();
        }
        // After four answers the action bar counter reads 4/4.
        assertEquals("4/4", counter(evaluate));
        save(list).performClick();
        Screens.waitFor(evaluate::isFinishing);

        State s = Backend.state();
        Answer a = s.answer(25);
        assertTrue(a.answered());
        assertEquals(5, a.values.get("104").getAsInt());
        // The saved answer must hold 5 under key "104" and give a cluster score of 100 in the
        // report accumulator for cluster 1.
        assertEquals(100, new Reports.Acc().add(s, a, 1).cluster(s, 1));
        ListView after = pending(main);
        // The answered row is gone, leaving only the other row.
        assertEquals(1, after.getAdapter().getCount());
        row(after, "Eve Stone");
    }

    @Test
    public void questionnaireLoadsWithoutCachedOptionSets() {
        MainActivity main = Screens.signIn("sara@acme.example");
        ListView list = pending(main);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0);
        // Waits until the option sets are cached and then removes them with a synchronous commit,
        // so the questionnaire has to load without the cache.
        Screens.waitFor(() -> prefs.contains("optionSets"));
        prefs.edit().remove("optionSets").commit();
        click(row(list, "Leadership:\nSara Lane"));
        row(questionnaire(Screens.next(EvaluateActivity.class)), "Sets a clear direction for the team.");
    }

    @Test
    public void unansweredQuestionRefused() {
        // The expiry is moved three days past today before sign-in, so the list is built with a
        // date that has not passed.
        Backend.state().feedback(18).expireDate = Dates.format(Dates.today().plusDays(3));
        MainActivity main = Screens.signIn("sara@acme.example");
        click(row(pending(main), "How clear are the team's goals this quarter?"));
        EvaluateActivity evaluate = Screens.next(EvaluateActivity.class);
        ListView list = questionnaire(evaluate);
        String custom = Screens.texts(row(list, "How clear are the team's goals"));
        assertTrue(custom.contains("Not clear\nSomewhat clear\nVery clear"));
        assertTrue(row(list, "What would make them clearer?").findViewById(R.id.freeText) instanceof EditText);
        // Saving with no item answered is refused, the screen stays open and answer 87 stays
        // unanswered.
        save(list).performClick();
        assertTrue(Screens.dialog().contains("Please answer all items."));
        assertFalse(evaluate.isFinishing());
        assertFalse(Backend.state().answer(87).answered());
    }

    @Test
    public void confirmingARequestGivesTheAskedPeopleTheirTasks() {
        MainActivity main = Screens.signIn("tom@acme.example");
        FeedbackConfirmActivity confirm = openConfirm(main);
        String questions = ((TextView) confirm.findViewById(R.id.questions)).getText().toString();
        // The confirm screen lists each question with its language tags and its options.
        assertTrue(questions.contains("Question: (en) Helps colleagues when needed.\n(tr) "));
        assertTrue(questions.contains("(en) Always\n"));
        confirm.findViewById(R.id.confirm).performClick();
        Screens.waitFor(confirm::isFinishing);

        assertEquals(Boolean.TRUE, Backend.state().feedback(9).isConfirmed);
        for (int asked : new int[]{5, 6, 8}) {
            // The substring also fixes the field order: type must come right after feedback_id in
            // each asked user's row.
            assertTrue(tasks(asked).contains("\"feedback_id\":9,\"type\":1"));
        }
        ListView list = pending(main);
        assertEquals(2, list.getAdapter().getCount());
        // After the confirmation the list has two rows, and the confirmed request's row now offers
        // Evaluate.
        Button evaluate = row(list, "Teamwork:\nNina Cole").findViewById(R.id.actionBtn);
        assertTrue(evaluate.getText().toString().startsWith("Evaluate"));
    }

    @Test
    public void refusedRejectKeepsTheScreenAndItsNote() {
        MainActivity main = Screens.signIn("tom@acme.example");
        FeedbackConfirmActivity confirm = openConfirm(main);
        // The expiry is moved to yesterday after the screen has loaded, so the reject request
        // fails. The test then checks that the screen stays open and the typed note is kept.
        Backend.state().feedback(9).expireDate = Dates.format(Dates.today().minusDays(1));
        ((EditText) confirm.findViewById(R.id.correctionNote)).setText("Please ask Ali as well.");
        confirm.findViewById(R.id.reject).performClick();
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(confirm.isFinishing());
        assertEquals("Please ask Ali as well.", ((EditText) confirm.findViewById(R.id.correctionNote)).getText().toString());
    }

    @Test
    public void rejectWithoutNoteRefused() {
        MainActivity main = Screens.signIn("tom@acme.example");
        FeedbackConfirmActivity confirm = openConfirm(main);
        confirm.findViewById(R.id.reject).performClick();
        assertTrue(Screens.dialog().contains("Please write a correction note."));
        // An empty note is refused before any request, so isConfirmed stays null rather than
        // false.
        assertNull(Backend.state().feedback(9).isConfirmed);

        ((EditText) confirm.findViewById(R.id.correctionNote)).setText(" Please ask Ali as well. ");
        confirm.findViewById(R.id.reject).performClick();
        Screens.waitFor(confirm::isFinishing);
        Feedback f = Backend.state().feedback(9);
        assertEquals(Boolean.FALSE, f.isConfirmed);
        // The padded note is stored trimmed. After a rejection none of the four users, including
        // user 4, has a row for the request.
        assertEquals("Please ask Ali as well.", f.correctionNote);
        for (int asked : new int[]{4, 5, 6, 8}) {
            assertFalse(tasks(asked).contains("\"feedback_id\":9"));
        }
    }

    @Test
    public void attendeeCodeJoinsAndOpensItsEvaluation() {
        MainActivity main = attend("ken@acme.example", "SAFE24");
        EvaluateActivity evaluate = Screens.next(EvaluateActivity.class);
        ListView list = questionnaire(evaluate);
        row(list, "Please evaluate the training Safety training.");
        assertTrue(Screens.texts(row(list, "The content was useful.")).contains("Always"));
        assertTrue(row(list, "The content was relevant to my work.").findViewById(R.id.p_4) instanceof ImageView);
        assertTrue(Screens.texts(row(list, "The speaker was clear.")).contains("Yes\nNo\n"));

        Feedback f = Backend.state().feedback(17);
        // Joining adds user 8 to the feedback's users and gives that user a task row with
        // feedback_id 17.
        assertTrue(f.users.contains(8));
        assertTrue(tasks(8).contains("\"feedback_id\":17,\"type\":6"));
        // The row is looked up in the list already on the main screen, without tapping the Pending
        // tab.
        row(main.findViewById(R.id.pendingList), "Training feedback:\nSafety training (SAFE24)");
    }

    @Test
    public void unknownCode() {
        int answers = Backend.state().answers.size();
        attend("ken@acme.example", "ZZZ999");
        Screens.waitFor(() -> Screens.dialog().contains("No evaluation was found for this code."));
        // The answer count is unchanged, so an unknown code creates nothing.
        assertEquals(answers, Backend.state().answers.size());
    }

    @Test
    public void usedCode() {
        int answers = Backend.state().answers.size();
        attend("nina@acme.example", "SAFE24");
        Screens.waitFor(() -> Screens.dialog().contains("You have already taken part in this evaluation."));
        // This user already has a row for the code, so joining again is refused and nothing is
        // added.
        assertEquals(answers, Backend.state().answers.size());
    }

    @Test
    public void codeReplyAfterLeavingTheScreenIsDropped() {
        MainActivity main = attend("ken@acme.example", "ZZZ999");
        main.findViewById(R.id.homeBtn).performClick();
        // The screen is left before the code reply arrives. Once the progress dialog closes, no
        // reply alert text may appear.
        main.getSupportFragmentManager().executePendingTransactions();
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", Screens.dialog());
    }

    /** Taps the Pending tab and waits for its rows or its empty text. */
    private static ListView pending(MainActivity main) {
        main.findViewById(R.id.pendingBtn).performClick();
        Screens.waitFor(() -> {
            ListView list = main.findViewById(R.id.pendingList);
            // Either an adapter or the visible empty layout ends the wait, so the empty-list test
            // can also use this helper.
            return list != null && (list.getAdapter() != null || main.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        });
        return main.findViewById(R.id.pendingList);
    }

    /** Waits for the questionnaire's list. */
    private static ListView questionnaire(EvaluateActivity evaluate) {
        ListView list = evaluate.findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The rows of a list as its adapter makes them (header and footer included), also those below the screen. */
    private static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new view for each position.
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    private static View row(ListView list, String text) {
        for (View v : rows(list)) {
            if (Screens.texts(v).contains(text)) {
                return v;
            }
        }
        // A missing row fails the test with the text it looked for.
        throw new AssertionError("no row shows " + text);
    }

    /** The footer's save button. */
    private static View save(ListView list) {
        // The last adapter position is the footer that holds the save button.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.save);
    }

    private static void click(View row) {
        row.findViewById(R.id.actionBtn).performClick();
    }

    private static String counter(EvaluateActivity evaluate) {
        // The answered/total counter is the text of rightIcon in the action bar's custom view.
        return ((TextView) evaluate.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon)).getText().toString();
    }

    private static FeedbackConfirmActivity openConfirm(MainActivity main) {
        click(row(pending(main), "Teamwork:\nNina Cole"));
        FeedbackConfirmActivity confirm = Screens.next(FeedbackConfirmActivity.class);
        // The wait lasts until the question text has loaded, so the callers can read it or press a
        // button right away.
        Screens.waitFor(() -> ((TextView) confirm.findViewById(R.id.questions)).getText().toString().contains("Question: "));
        return confirm;
    }

    /** The pending rows of a user, as JSON text. */
    private static String tasks(int userId) {
        // The whole pending list is turned into one JSON string, so callers match substrings
        // across all of the user's rows.
        return Backend.state().pendingFor(Backend.state().user(userId)).toString();
    }

    /** Other menu, Attendee code, types the code and taps the button. */
    private static MainActivity attend(String email, String code) {
        MainActivity main = Screens.signIn(email);
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.attendeeCode).performClick();
        // The code field appears only after the Attendee code item is shown, so the helper waits
        // before typing into it.
        Screens.waitFor(() -> main.findViewById(R.id.accessCode) != null);
        ((EditText) main.findViewById(R.id.accessCode)).setText(code);
        main.findViewById(R.id.attendBtn).performClick();
        return main;
    }
}
