/*
 * Robolectric tests of the custom-question screens, each page shown as the fragment in
 * questionLayout: the question list, the Add page, the Related page, the Ask page and the Result
 * page. Each test starts with open, which stores the controller and activity fields that all other
 * helpers read. Helpers reach views through top(), the current fragment, so after each navigation
 * they wait for the expected fragment type before reading. Results are then checked in
 * Backend.state().customQuestions and feedbacks.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import backend.Backend;
import backend.Model.CustomQuestion;
import backend.Model.Feedback;

import biz.zenlafen.pma.fragments.question.Add;
import biz.zenlafen.pma.fragments.question.Related;
import biz.zenlafen.pma.fragments.question.Result;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Custom questions of a power employee: QuestionActivity from MainActivity's New tab. */
@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {
    /**
     * Both fields are set by open and stay null until then.
     */
    ActivityController<QuestionActivity> controller;
    QuestionActivity activity;

    @Before
    public void backend() {
        Screens.backend();
    }

    /** Signs in, taps New then "ask a question", and waits for the question list. */
    private void open(String email) {
        MainActivity main = Screens.signIn(email);
        main.findViewById(R.id.newBtn).performClick();
        Screens.waitFor(() -> main.findViewById(R.id.askQuestionBtn) != null
                && main.findViewById(R.id.askQuestionBtn).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.askQuestionBtn).performClick();
        controller = Screens.nextController(QuestionActivity.class);
        activity = controller.get();
        listed();
    }

    private Fragment top() {
        // This is null until the first fragment is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.questionLayout);
    }

    private <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    /** Waits for the list of the top page to be filled, then gives the texts of all its rows (the screen shows only a few). */
    private String listed() {
        // This wait also serves as open's wait for the first page.
        Screens.waitFor(() -> top() != null && top().getView() != null && view(R.id.listView) != null
                && ((ListView) view(R.id.listView)).getAdapter() != null);
        ListView list = view(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(Screens.texts(list.getAdapter().getView(i, null, list)));
        return rows.toString();
    }

    /** Taps a row of the top page's list, then an item of the menu that opens. */
    private void menu(int row, int item) {
        // The row click opens a dialog menu, taken to be the latest dialog shown, and its item is
        // picked by position.
        shadowOf((ListView) view(R.id.listView)).performItemClick(row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // The condition is true at once, so the call is used only for whatever Screens.waitFor
        // runs before it checks.
        Screens.waitFor(() -> true);
    }

    private static void type(EditText field, String text) {
        // Focus is taken and then released around setText, as when a user moves on to another
        // field; addKeepsTextOfTheFieldStillInFocus tests the case where focus is never released.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** The list's footer "+": a new question. */
    private void plus() {
        ListView list = view(R.id.listView);
        // The last adapter row is the "+" footer, which an empty list still has.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.textView).performClick();
    }

    /** Fills the Add page in English (spinner position 1) and saves. */
    private void write(String text, String... options) {
        Screens.waitFor(() -> top() instanceof Add && top().getView() != null);
        Spinner languages = view(R.id.languages);
        // Position 1 makes the options stored under "en" even though the field ids start with tr;
        // with the default position the keys are "tr", as
        // freeTextQuestionEditedIntoOptionsSavesThem shows.
        languages.setSelection(1);
        Screens.waitFor(() -> true);
        type(view(R.id.trQuestion), text);
        // The options fill the three option fields in order, so at most three can be passed.
        // Points are numbered from 1 in field order: "No", "Yes" becomes
        // [{"point":1,"en":"No"},{"point":2,"en":"Yes"}].
        for (int i = 0; i < options.length; i++) type(view(new int[] {R.id.tr1, R.id.tr2, R.id.tr3}[i]), options[i]);
        view(R.id.save).performClick();
        Screens.waitFor(() -> true);
    }

    /** Picks a person on SearchActivity from the Ask page's "+", then returns to the Ask page. */
    private void pick(String query) {
        plus();
        SearchActivity search = Screens.next(SearchActivity.class);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, true);
        ListView hits = search.findViewById(R.id.listView);
        Screens.waitFor(() -> hits.getAdapter() != null);
        shadowOf(hits).performItemClick(0);
        assertTrue(search.isFinishing());
        // The activity's lifecycle is driven through the controller here, so pausing and resuming
        // it lets the Ask page take up the picked person.
        controller.pause().resume();
    }

    /** Sends from the Ask page, approves, and waits for the Result page; gives the new request. */
    private Feedback send() {
        activity.findViewById(R.id.send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> top() instanceof Result && Screens.texts(top().getView()).contains("Your question has been sent."));
        List<Feedback> all = Backend.state().feedbacks;
        // The new request is taken to be the last entry of feedbacks.
        return all.get(all.size() - 1);
    }

    private static CustomQuestion question(String text) {
        // Questions are matched by their English text only; the result is null when none matches.
        for (CustomQuestion c : Backend.state().customQuestions) if (text.equals(c.content.get("en"))) return c;
        return null;
    }

    @Test
    public void listShowsMyQuestions() {
        open("sara@acme.example");
        String rows = listed();
        // A row shows the question text, then its languages and a count line.
        assertTrue(rows, rows.contains("How clear are the team's goals this quarter?\nen, tr / 2 soru"));
        // Another user's question is not listed.
        assertFalse(rows, rows.contains("planning tool"));
    }

    @Test
    public void listWithoutQuestionsIsEmpty() {
        open("mark@acme.example");
        // The only adapter row is the "+" footer, so this user's list is empty.
        assertEquals(1, ((ListView) view(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void addQuestionPostsItAndListShowsIt() {
        open("mark@acme.example");
        plus();
        write("Is the release plan realistic?", "No", "Yes");
        Screens.waitFor(() -> listed().contains("Is the release plan realistic?\nen"));
        CustomQuestion c = question("Is the release plan realistic?");
        // The creator is the signed-in user.
        assertEquals(2, c.creatorId);
        assertEquals("[{\"point\":1,\"en\":\"No\"},{\"point\":2,\"en\":\"Yes\"}]", c.optionSet.toString());
    }

    @Test
    public void addKeepsTextOfTheFieldStillInFocus() {
        open("mark@acme.example");
        plus();
        Screens.waitFor(() -> top() instanceof Add && top().getView() != null);
        ((Spinner) view(R.id.languages)).setSelection(1);
        Screens.waitFor(() -> true);
        // This field is typed normally, with focus released.
        type(view(R.id.tr1), "No");
        EditText text = view(R.id.trQuestion), yes = view(R.id.tr2);
        text.requestFocus();
        // The question field keeps focus, so its text has not been committed when the language
        // changes.
        text.setText("Is the release plan ready?");
        ((Spinner) view(R.id.languages)).setSelection(0);
        Screens.waitFor(() -> true);
        ((Spinner) view(R.id.languages)).setSelection(1);
        Screens.waitFor(() -> true);
        assertEquals("Is the release plan ready?", text.getText().toString());
        yes.requestFocus();
        // The last option is also left in focus when saving, and it must still be stored.
        yes.setText("Yes");
        view(R.id.save).performClick();
        Screens.waitFor(() -> listed().contains("Is the release plan ready?\nen"));
        assertEquals("[{\"point\":1,\"en\":\"No\"},{\"point\":2,\"en\":\"Yes\"}]", question("Is the release plan ready?").optionSet.toString());
    }

    @Test
    public void addAlertsForNoTextOrOneOption() {
        open("mark@acme.example");
        plus();
        write("", "No", "Yes");
        assertTrue(Screens.dialog(), Screens.dialog().contains("Please enter the question text."));
        type(view(R.id.trQuestion), "Is the release plan realistic?");
        // Clearing the second option leaves only one option.
        type(view(R.id.tr2), "");
        view(R.id.save).performClick();
        assertTrue(Screens.dialog(), Screens.dialog().contains("Please add at least two options."));
        // Neither attempt added a question; the count of 3 is the fixture's.
        assertEquals(3, Backend.state().customQuestions.size());
    }

    @Test
    public void editQuestionPutsChangeAndListShowsIt() {
        open("olivia@acme.example");
        // Menu item 1 on a question without related questions opens it in the Add page for
        // editing.
        menu(0, 1);
        write("Do you use the new planning tool daily?");
        Screens.waitFor(() -> listed().contains("Do you use the new planning tool daily?"));
        assertEquals("Do you use the new planning tool daily?", Backend.state().customQuestion(503).content.get("en"));
    }

    @Test
    public void connectedQuestionIsListedInRelatedAndEditedThere() {
        open("olivia@acme.example");
        // Menu item 2 opens the Add page for a new question linked to the selected one.
        menu(0, 2);
        Screens.waitFor(() -> top() instanceof Add && top().getView() != null);
        ((CheckBox) view(R.id.trCheckBox)).setChecked(true);
        write("Why not?");
        // The parent's row now counts two questions.
        Screens.waitFor(() -> listed().contains("/ 2 soru"));
        assertEquals(503, question("Why not?").parentId);

        // Once the question has a related one, item 1 opens the Related page instead of the
        // editor.
        menu(0, 1);
        Screens.waitFor(() -> top() instanceof Related && listed().contains("Why not?\nen"));
        menu(0, 0);
        write("Why not yet?");
        Screens.waitFor(() -> top() instanceof Related && listed().contains("Why not yet?"));
        assertEquals(503, question("Why not yet?").parentId);
        assertTrue(question("Why not yet?").freeText());
    }

    @Test
    public void freeTextQuestionEditedIntoOptionsSavesThem() {
        open("sara@acme.example");
        // This user's first question already has a related free-text question, so item 1 leads to
        // the Related page.
        menu(0, 1);
        Screens.waitFor(() -> top() instanceof Related && listed().contains("What would make them clearer?"));
        menu(0, 0);
        Screens.waitFor(() -> top() instanceof Add && top().getView() != null && ((CheckBox) view(R.id.trCheckBox)).isChecked());
        // Unchecking the box turns the question into one with options, which are then typed in.
        view(R.id.trCheckBox).performClick();
        type(view(R.id.tr1), "Daha az hedef");
        type(view(R.id.tr2), "Yazılı bir plan");
        view(R.id.save).performClick();
        // The wait ends once the stored option set has become a JSON array.
        Screens.waitFor(() -> Backend.state().customQuestion(502).optionSet.isJsonArray());
        // The spinner was not touched here, so the options are stored under "tr".
        assertEquals("[{\"point\":1,\"tr\":\"Daha az hedef\"},{\"point\":2,\"tr\":\"Yazılı bir plan\"}]",
                Backend.state().customQuestion(502).optionSet.toString());
    }

    @Test
    public void deleteQuestionRemovesIt() {
        open("olivia@acme.example");
        menu(0, 3);
        Screens.waitFor(() -> !listed().contains("planning tool"));
        assertNull(Backend.state().customQuestion(503));
    }

    @Test
    public void deleteAnsweredQuestionShowsAlert() {
        open("sara@acme.example");
        // This question has answers, so deleting it must show an alert and leave it in the list.
        menu(0, 3);
        Screens.waitFor(() -> Screens.dialog().contains("This question has answers and cannot be deleted."));
        assertTrue(listed().contains("How clear are the team's goals"));
    }

    @Test
    public void askWithFewerThanThreeOthersShowsAlert() {
        open("sara@acme.example");
        menu(0, 0);
        pick("ken");
        // Only two people are listed on the Ask page before sending.
        assertTrue(listed(), listed().contains("Sara Lane\n") && listed().contains("Ken Ward\n"));
        activity.findViewById(R.id.send).performClick();
        assertTrue(Screens.dialog(), Screens.dialog().contains("The minimum number of people to choose is 3."));
    }

    @Test
    public void askDirectReportsThenManagersPlusPickSendsQuestion() {
        open("sara@acme.example");
        menu(0, 0);
        // directReporters fills the list with the user's direct reports.
        view(R.id.directReporters).performClick();
        Screens.waitFor(() -> listed().contains("Eve Stone") && listed().contains("Ken Ward") && listed().contains("Lia Park"));
        // onlyManagers replaces that list instead of adding to it: the managers appear and the
        // direct reports are gone.
        view(R.id.onlyManagers).performClick();
        Screens.waitFor(() -> listed().contains("Olivia Grant") && listed().contains("Tom Reed") && !listed().contains("Eve Stone"));
        pick("ken");
        Feedback f = send();
        assertEquals(501, f.questionId);
        // Five ids are sent: the two managers listed, plus the pick, plus two more ids.
        assertEquals(List.of(3, 1, 2, 4, 8), f.users);
        assertTrue(Backend.state().pendingFor(Backend.state().user(8)).toString().contains("How clear are the team's goals this quarter?"));
    }

    @Test
    public void askWholeOrganisationShowsItsCountAndSends() {
        open("sara@acme.example");
        menu(0, 0);
        view(R.id.allOrg).performClick();
        // With the whole organisation selected, the Ask page shows how many people will receive
        // the question, and the request sent goes to that many users.
        Screens.waitFor(() -> Screens.texts(top().getView()).contains("Number of people who will receive your question: 9"));
        assertEquals(9, send().users.size());
    }
}
