/*
 * Robolectric tests of the History tab. Each test signs a fixture user in, opens the tab and finds
 * rows by the texts they show. It then checks bench colours, the visible option blocks, the
 * details menu, and what each action changes in the backend state. Helpers lay the RecyclerView
 * out at a fixed size so its children exist. They read colour filters and drawable resources
 * through Robolectric shadows and wait with Screens.waitFor for replies that arrive later. The
 * report tests open FeedbackReportActivity from a row and compare its heading, answered share and
 * point texts.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import backend.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** History tab and what its rows open: delete, undo, add participant, participants, my answers, reports. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void backend() {
        Screens.backend();
    }

    /** Signs in and opens the History tab; waits for its rows. */
    private static RecyclerView history(String email) {
        // Waits until the list exists and has an adapter, because the tab fills it only after its
        // data arrives.
        MainActivity main = Screens.signIn(email);
        main.findViewById(R.id.historyBtn).performClick();
        Screens.waitFor(() -> main.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter() != null);
        return main.findViewById(R.id.recycler_view);
    }

    /** The date a row shows for a feedback (dd-MM-yyyy). */
    private static String sent(int feedbackId) {
        // LocalDate.parse without a formatter needs ISO year-month-day text. The result is
        // reformatted to the day-month-year form that the rows print.
        return LocalDate.parse(Backend.state().feedback(feedbackId).sendDate).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** Lays the list out tall enough for every row, then the row showing all these texts (null if none). */
    private static View row(RecyclerView list, String... texts) {
        // A RecyclerView creates children only for rows that fit. An exact 1080 by 30000 pixel
        // layout makes room for all rows of these fixtures, so the loop below sees them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = Screens.texts(list.getChildAt(i));
            // A row matches only if it contains every given text. Pairing a heading with a send
            // date tells apart rows that share the same heading and name.
            if (Arrays.stream(texts).allMatch(shown::contains)) {
                return list.getChildAt(i);
            }
        }
        // Returning null lets tests assert that a row is gone, as after a delete.
        return null;
    }

    /** The row of Sara's open Leadership request (feedback 6). */
    private static View request(RecyclerView list) {
        // The heading line plus the send date of feedback 6 single out this request among rows
        // with the same heading.
        return row(list, "Leadership:\nSara Lane", sent(6));
    }

    private static int bench(View row) {
        // The bench colour is read from the PorterDuffColorFilter on the bench background. The
        // test therefore expects the adapter to tint that background with such a filter.
        return ((PorterDuffColorFilter) row.findViewById(R.id.colorBench).getBackground().getColorFilter()).getColor();
    }

    private static int color(View row, int id) {
        // Resolves a colour resource to the int the filter holds, so it can be compared with
        // bench.
        return row.getResources().getColor(id);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the row's details menu and returns its entries. */
    private static List<CharSequence> actions(View row) {
        row.findViewById(R.id.option_view_1).performClick();
        // The click opens an alert dialog, so the latest alert dialog is this menu, and its items
        // are the action names.
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    private static void choose(View row, String action) {
        // clickOnItem needs the entry's position in the menu, so the menu is opened here and the
        // position looked up by name.
        int index = actions(row).indexOf(action);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static boolean pendingHas(String email, int answerId) {
        // Looks for "id":N followed by a comma in the JSON text of the user's pending list. The
        // comma stops id 2 from matching "id":27, but the check relies on a field following id.
        return Backend.state().pendingFor(Backend.state().userByEmail(email)).toString().contains("\"id\":" + answerId + ",");
    }

    @Test
    public void historyRowsShowStateColoursAndAllowedActions() {
        RecyclerView list = history("sara@acme.example");
        View open = request(list);
        // An open request of the signed-in user shows the orange bench and the self marker. The
        // second block is shown, and the third, the report option, stays hidden until the period
        // ends.
        assertEquals(color(open, R.color.orange), bench(open));
        assertTrue(shown(open, R.id.selfBench));
        assertTrue(shown(open, R.id.opt2Block));
        assertFalse(shown(open, R.id.opt3Block));
        // The menu order is fixed, and Undo is absent because this user has not answered.
        assertEquals(Arrays.asList("Delete", "Add participant", "Participants", "Cancel"), actions(open));

        View survey = row(list, "Engagement:\nHead Office", sent(12));
        // This survey row uses the dark green bench and no self marker. It offers the first and
        // the third block but not the second.
        assertEquals(color(survey, R.color.dark_green), bench(survey));
        assertFalse(shown(survey, R.id.selfBench));
        assertTrue(shown(survey, R.id.opt1Block));
        assertFalse(shown(survey, R.id.opt2Block));
        assertTrue(shown(survey, R.id.opt3Block));

        MainActivity main = (MainActivity) list.getContext();
        // The action bar's right icon opens help. The "layout" extra passed to InfoActivity
        // decides which help page it shows.
        main.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
        InfoActivity help = Screens.next(InfoActivity.class);
        assertEquals(R.layout.info_history, help.getIntent().getIntExtra("layout", 0));
        assertNotNull(help.findViewById(R.id.imageView));
    }

    @Test
    public void rowsScrolledIntoAStatusSixRowsViewKeepTheirColourBench() {
        // Puts every answer of feedback 6 in status 6. The test expects that state to draw this
        // row without its colour bench.
        Backend.state().answers.stream().filter(a -> a.feedbackId == 6).forEach(a -> a.statu = 6);
        RecyclerView list = history("sara@acme.example");
        // With the list only 100 pixels tall, scrolling to a position and laying out again leaves
        // that row as child 0. Views are recycled, so a view that last showed the status-6 row
        // must show its bench again when bound to any other row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 100);
            String texts = Screens.texts(list.getChildAt(0));
            // The bench must be hidden for feedback 6's row only and visible for every other row.
            // The row's texts serve as the failure message.
            assertEquals(texts, !(texts.contains("Leadership:\nSara Lane") && texts.contains(sent(6))), shown(list.getChildAt(0), R.id.colorBench));
        }
    }

    @Test
    public void deleteMyFeedbackRemovesRowAndOthersPendingRows() {
        RecyclerView list = history("sara@acme.example");
        // The row count before the delete, so the test can check that exactly one row goes.
        int rows = list.getAdapter().getItemCount();
        String date = sent(6);
        // Another participant has answer 27 pending for this feedback. Deleting the feedback must
        // remove it from their pending list as well.
        assertTrue(pendingHas("ken@acme.example", 27));
        choose(request(list), "Delete");
        Screens.waitFor(() -> Screens.dialog().contains("The feedback was deleted."));
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        assertNull(row(list, "Leadership:\nSara Lane", date));
        assertNull(Backend.state().feedback(6));
        assertFalse(pendingHas("ken@acme.example", 27));
    }

    @Test
    public void undoMyAnswerMakesTheEvaluationPendingAgain() {
        RecyclerView list = history("olivia@acme.example");
        View answered = request(list);
        // This user has already answered, so the my-answers block is hidden and the answer is not
        // pending.
        assertFalse(shown(answered, R.id.opt2Block));
        assertFalse(pendingHas("olivia@acme.example", 26));
        choose(answered, "Undo");
        Screens.waitFor(() -> Screens.dialog().contains("Your answer was reset."));
        // Undo must clear both the stored date and the values of answer 26 on the backend.
        assertEquals("", Backend.state().answer(26).answerDate);
        assertTrue(Backend.state().answer(26).values.isEmpty());
        assertTrue(pendingHas("olivia@acme.example", 26));
        // The row is looked up again after the reset and now offers the answer block again.
        assertTrue(shown(request(list), R.id.opt2Block));
    }

    @Test
    public void addParticipantThroughSearchGivesThemTheEvaluation() {
        RecyclerView list = history("sara@acme.example");
        choose(request(list), "Add participant");
        SearchActivity search = Screens.next(SearchActivity.class);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("lia", true);
        // The query "lia" must match exactly one user before that user is tapped.
        ListView found = search.findViewById(R.id.listView);
        Screens.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Screens.waitFor(() -> Screens.dialog().contains("The participant was added."));
        // User 9 joins the feedback's users. The newest answer in the backend list must be theirs,
        // for this feedback, and pending for them.
        assertTrue(Backend.state().feedback(6).users.contains(9));
        Model.Answer added = Backend.state().answers.get(Backend.state().answers.size() - 1);
        assertTrue(added.userId == 9 && added.feedbackId == 6 && pendingHas("lia@acme.example", added.id));
    }

    @Test
    public void participantsShowNamesAndShareAnsweredAndOthersThanTheManagerCanBeDeleted() {
        RecyclerView list = history("sara@acme.example");
        choose(request(list), "Participants");
        AttendeesActivity attendees = Screens.next(AttendeesActivity.class);
        TextView result = attendees.findViewById(R.id.resultText);
        // The share arrives after the participants load. "25% completed" matches one answered
        // participant among the four listed below.
        Screens.waitFor(() -> result.getText().toString().equals("25% completed"));
        String shown = Screens.texts(attendees);
        assertTrue(shown, shown.contains("Sara Lane") && shown.contains("Olivia Grant") && shown.contains("Ken Ward") && shown.contains("Mark Hill"));

        ListView people = attendees.findViewById(R.id.listView);
        // A participant who has answered gets no delete icon, while an unanswered one who is not
        // the manager does.
        assertFalse(shown(question(people, "Olivia Grant"), R.id.icon));
        View ken = question(people, "Ken Ward");
        assertTrue(shown(ken, R.id.icon));
        ken.findViewById(R.id.icon).performClick();
        // After the delete the list shrinks to three, and user 8 leaves the feedback on the
        // backend.
        Screens.waitFor(() -> people.getAdapter().getCount() == 3);
        assertFalse(Backend.state().feedback(6).users.contains(8));
    }

    /** The questionnaire row showing the text, as the list's adapter makes it. */
    private static View question(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asks the adapter for a fresh view for each position rather than reading laid-out
            // children, so every row is found whatever the scroll state.
            View v = list.getAdapter().getView(i, null, list);
            if (Screens.texts(v).contains(text)) {
                return v;
            }
        }
        // Throwing here, not returning null, makes a missing question fail with the text it looked
        // for.
        throw new AssertionError("no row shows " + text);
    }

    private static int drawn(View row, int option) {
        // Tells options apart by the resource their background was made from. The assertions below
        // expect blue_bar for a chosen option and opt_outline for one that is not chosen.
        return shadowOf(row.findViewById(option).getBackground()).getCreatedFromResId();
    }

    @Test
    public void myAnswersOpenReadOnlyWithTheStoredAnswers() {
        RecyclerView list = history("olivia@acme.example");
        // The second option block opens the user's own answers in EvaluateActivity.
        request(list).findViewById(R.id.option_view_2).performClick();
        EvaluateActivity evaluate = Screens.next(EvaluateActivity.class);
        ListView questions = evaluate.findViewById(R.id.listView);
        Screens.waitFor(() -> questions.getAdapter() != null);
        View decisions = question(questions, "Makes decisions on time.");
        assertEquals(R.drawable.blue_bar, drawn(decisions, R.id.p_4));
        assertEquals(R.drawable.opt_outline, drawn(decisions, R.id.p_3));
        assertEquals(R.drawable.blue_bar, drawn(question(questions, "Sets a clear direction for the team."), R.id.p_3));
        // No click listener on the options and no footer view show that the questionnaire opened
        // read-only.
        assertFalse(decisions.findViewById(R.id.p_0).hasOnClickListeners());
        assertEquals(0, questions.getFooterViewsCount());
    }

    /** Taps the row's report option and returns the report screen once it has its result. */
    private static FeedbackReportActivity report(RecyclerView list, String... texts) {
        // Option 3 is the report entry. If no row shows the texts, row returns null and the call
        // throws.
        row(list, texts).findViewById(R.id.option_view_3).performClick();
        FeedbackReportActivity report = Screens.next(FeedbackReportActivity.class);
        LinearLayout result = report.findViewById(R.id.resultLayout);
        // A first child in the result layout means the report reply has been drawn.
        Screens.waitFor(() -> result.getChildCount() > 0);
        return report;
    }

    /** Heading, answered share and overall point of a report, "|"-separated. */
    private static String head(FeedbackReportActivity report) {
        // Joins the three texts with "|" so one assertion covers heading, answered share and
        // point. A report with no result reads "||-".
        return ((TextView) report.findViewById(R.id.clusterName)).getText() + "|" + ((TextView) report.findViewById(R.id.statistic)).getText()
                + "|" + ((TextView) report.findViewById(R.id.clusterPoint)).getText();
    }

    @Test
    public void reportOf360Request() {
        FeedbackReportActivity report = report(history("sara@acme.example"), "Teamwork:\nSara Lane");
        // One answer out of one participant gives "100% (1/1)".
        assertEquals("Teamwork|100% (1/1)|75", head(report));
        String shown = Screens.texts(report.findViewById(R.id.resultLayout));
        assertTrue(shown, shown.contains("Cooperation\n80\n") && shown.contains("Reliability\n70\n"));
    }

    @Test
    public void reportOfCustomQuestionWithHtmlDownload() throws Exception {
        FeedbackReportActivity report = report(history("sara@acme.example"), "How clear are the team's goals this quarter?");
        String shown = Screens.texts(report.findViewById(R.id.resultLayout));
        assertTrue(shown, shown.contains("75% (3/4)"));
        // The option shares are taken over the 3 answers: 1 of 3 shows as 33% and 2 of 3 as 66%.
        // The percentage is therefore cut down, not rounded up to 67.
        assertTrue(shown, shown.contains("Somewhat clear\n(1)\n33%\n") && shown.contains("Very clear\n(2)\n66%\n"));
        assertTrue(shown, shown.contains("What would make them clearer? (free text)"));

        // Here the right icon writes the report as HTML into the app's files. It then opens
        // PdfActivity with type "html".
        report.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
        PdfActivity page = Screens.next(PdfActivity.class);
        assertEquals("html", page.getIntent().getStringExtra("type"));
        // Reads the written file straight from the files directory and checks for a table row with
        // the option and its count. The WebView must have loaded that same file.
        String html = new String(Files.readAllBytes(new File(page.getFilesDir(), "Anket-Raporu-18.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<table") && html.contains("<td>Very clear</td><td>2</td>") && html.contains("More frequent updates"));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("Anket-Raporu-18.html"));
    }

    @Test
    public void reportOfMeeting() {
        FeedbackReportActivity report = report(history("sara@acme.example"), "Sprint review");
        assertEquals("Sprint review|100% (4/4)|88", head(report));
        String shown = Screens.texts(report.findViewById(R.id.resultLayout));
        assertTrue(shown, shown.contains("Useful\n85\n") && shown.contains("Speaker\n100\n"));
    }

    @Test
    public void reportOfCorporateSurvey() {
        // The send date of feedback 14 narrows the match to this survey's row.
        FeedbackReportActivity report = report(history("sara@acme.example"), "Work environment:\nEngineering", sent(14));
        assertEquals("Work environment|100% (4/4)|78", head(report));
        String shown = Screens.texts(report.findViewById(R.id.resultLayout));
        assertTrue(shown, shown.contains("Tools\n82\n") && shown.contains("Workload\n74\n") && shown.contains("Overtime"));
    }

    @Test
    public void reportNotYetAvailableOrGoneShowsNothing() {
        RecyclerView list = history("sara@acme.example");
        request(list).findViewById(R.id.option_view_3).performClick();
        // A request still open has no report, so the click shows an alert instead of opening the
        // report screen.
        assertTrue(Screens.dialog().contains("The report will be available when the evaluation period ends."));

        // Removing feedback 5 from the backend after the list has loaded leaves the report call
        // with nothing to find.
        Backend.state().feedbacks.remove(Backend.state().feedback(5));
        row(list, "Teamwork:\nSara Lane").findViewById(R.id.option_view_3).performClick();
        FeedbackReportActivity report = Screens.next(FeedbackReportActivity.class);
        // Waits until the latest dialog has closed, that is, until the report call has ended.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((LinearLayout) report.findViewById(R.id.resultLayout)).getChildCount());
        // The heading and share stay empty and the point shows "-", the texts the screen has
        // before any result.
        assertEquals("||-", head(report));
    }
}
