/*
 * Drives the New tab's wizards under Robolectric against the in-process backend, then checks what
 * that backend recorded. Each test signs in, taps a New-tab button and steps through
 * NewFeedbackActivity's fragments by clicking view ids. The helpers find the fragment on top, wait
 * for the person list to reach a row count, add people through SearchActivity and approve the send
 * dialog. A pick from SearchActivity reaches the wizard only after the activity is paused and
 * resumed, so the helpers that open a wizard hand back its ActivityController. Outcomes are judged
 * from alert texts or by searching each user's pending rows as JSON text.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import biz.zenlafen.pma.fragments.newfeedback.Result;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** New tab: ask for feedback, ask a department, give feedback, meetings and trainings. */
@RunWith(RobolectricTestRunner.class)
public class NewFeedbackTest {

    /**
     * Runs before each test, ahead of any sign-in, because every test reads Backend.state() and
     * several change it before driving the screens.
     */
    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void askForFeedback() {
        ActivityController<NewFeedbackActivity> c = open("sara@acme.example", R.id.askFeedbackBtn);
        NewFeedbackActivity a = c.get();
        // Cluster entries are looked up by plain numeric view ids, as ask() also does, so waiting
        // for id 3 waits until the cluster lists are built.
        Screens.waitFor(() -> a.findViewById(3) != null);
        assertTrue(Screens.texts(a.findViewById(R.id.skillClusters)).contains("Leadership"));
        // The trailing line break makes the match end where one shown text ends, since
        // Screens.texts ends each text with a line break.
        assertTrue(Screens.texts(a.findViewById(R.id.competenceClusters)).contains("Communication\n"));
        assertTrue(Screens.texts(a.findViewById(R.id.corporateClusters)).contains("Engagement"));
        assertTrue(Screens.texts(a.findViewById(R.id.mentorClusters)).contains("Mentoring"));
        // The info icon inside cluster entry 2 opens InfoActivity, whose texts must list three
        // items in that order.
        a.findViewById(2).findViewById(R.id.infoIcon).performClick();
        InfoActivity info = Screens.next(InfoActivity.class);
        assertTrue(Screens.texts(info).contains("Listening\nAttention\nOpenness\n"));

        // Choosing cluster 3 and tapping Next loads the person chooser, which starts with six
        // rows.
        a.findViewById(3).performClick();
        a.findViewById(R.id.next).performClick();
        ListView people = list(a, 6);
        assertEquals(List.of("Sara Lane", "Olivia Grant", "Eve Stone", "Ken Ward", "Lia Park", "Mark Hill"), names(people));
        // Each filter tap reloads the list, so the test waits for the new content before comparing
        // whole lists.
        top(a).findViewById(R.id.directReporters).performClick();
        Screens.waitFor(() -> names(people).size() == 4);
        assertEquals(List.of("Sara Lane", "Eve Stone", "Ken Ward", "Lia Park"), names(people));
        top(a).findViewById(R.id.onlyManagers).performClick();
        Screens.waitFor(() -> names(people).contains("Tom Reed"));
        assertEquals(List.of("Sara Lane", "Olivia Grant", "Mark Hill", "Tom Reed"), names(people));
        // A two-letter query is refused with an alert at once, without any wait.
        SearchActivity search = search(people);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("ke", true);
        assertTrue(Screens.dialog().contains("Please type at least 3 characters."));
        // A pick is appended after the rows already in the list.
        pick(c, search, "ken");
        assertEquals(List.of("Sara Lane", "Olivia Grant", "Mark Hill", "Tom Reed", "Ken Ward"), names(people));

        // The first row is the signed-in user, and that user is checked for a pending row too,
        // alongside the four others.
        send(a);
        for (String name : new String[] {"sara", "olivia", "mark", "tom", "ken"}) {
            assertTrue(name, pending(name, "\"cluster_name\":\"Teamwork\"", "\"evaluated_person_name\":\"Sara Lane\""));
        }
    }

    @Test
    public void askIsBlockedWhileA360ProcessIsOpen() {
        // Tapping the button while a 360° process is open shows the alert, and
        // getNextStartedActivity returning null proves that no wizard was started.
        tap("eve@acme.example", R.id.askFeedbackBtn);
        assertTrue(Screens.dialog().contains("You have an open 360° process."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void peopleAskedBeforeAreMarked() {
        // Counted before the wizard opens so the last assert can show that the warning path
        // created no request.
        int requests = Backend.state().feedbacks.size();
        NewFeedbackActivity a = ask(1).get();
        ListView people = list(a, 6);
        // Tapping send brings up this warning instead of the approval question, because some
        // listed people were asked recently.
        top(a).findViewById(R.id.send).performClick();
        Screens.waitFor(() -> Screens.dialog().contains("You asked the highlighted people for feedback recently."));
        List<String> marked = new ArrayList<>();
        // getView with a null convertView builds each of the six rows afresh, so rows below the
        // screen are checked as well. A row counts as marked when its background colour equals
        // light_pink.
        for (int i = 0; i < 6; i++) {
            View row = people.getAdapter().getView(i, null, people);
            if (((ColorDrawable) row.findViewById(R.id.parentLayout).getBackground()).getColor()
                    == a.getResources().getColor(R.color.light_pink)) {
                marked.add(names(people).get(i));
            }
        }
        assertEquals(List.of("Olivia Grant", "Ken Ward", "Mark Hill"), marked);
        assertEquals(requests, Backend.state().feedbacks.size());
    }

    @Test
    public void checkErrorShowsTheErrorAlert() {
        NewFeedbackActivity a = ask(3).get();
        // Waiting for the six rows first means the cluster is removed only after the chooser has
        // loaded, so the removal affects the send step alone.
        list(a, 6);
        Backend.state().clusters.removeIf(cl -> cl.id == 3);
        top(a).findViewById(R.id.send).performClick();
        Screens.waitFor(() -> Screens.dialog().endsWith("OK\n"));
        // The exact text, button label included, shows that the generic error alert appears and
        // not some other dialog.
        assertEquals("An error occurred. Please try again.\nOK\n", Screens.dialog());
    }

    @Test
    public void askADepartment() {
        NewFeedbackActivity a = ask(5).get();
        // Cluster 5 leads to a department page that states how many people will be asked. The
        // absence of "skipped" is checked as well.
        Screens.waitFor(() -> Screens.texts(top(a)).contains("Number of people to be asked: 4"));
        assertFalse(Screens.texts(top(a)).contains("skipped"));
        send(a);
        for (String name : new String[] {"sara", "lia", "eve", "ken"}) {
            assertTrue(name, pending(name, "\"cluster_name\":\"Work environment\"", "\"department_name\":\"Engineering\""));
        }
        // A user outside the department gets no row for this cluster.
        assertFalse(pending("olivia", "Work environment"));
    }

    @Test
    public void askADepartmentWithoutOneShowsTheErrorAlert() {
        // Clearing the department before sign-in means the department page loads with none set.
        Backend.state().userByEmail("sara@acme.example").departmentId = 0;
        int requests = Backend.state().feedbacks.size();
        NewFeedbackActivity a = ask(5).get();
        Screens.waitFor(() -> top(a).findViewById(R.id.departmentLayoutV2) != null);
        // The positive button is pressed here instead of calling send(), because send() waits for
        // the Result page, which this path never reaches.
        top(a).findViewById(R.id.send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> Screens.dialog().endsWith("OK\n"));
        assertEquals("An error occurred. Please try again.\nOK\n", Screens.dialog());
        assertEquals(requests, Backend.state().feedbacks.size());
    }

    @Test
    public void giveFeedback() {
        ActivityController<NewFeedbackActivity> c = open("sara@acme.example", R.id.giveFeedbackBtn);
        NewFeedbackActivity a = c.get();
        Screens.waitFor(() -> a.findViewById(2) != null);
        // The give list does not offer the corporate cluster that the ask wizard shows.
        assertFalse(Screens.texts(a).contains("Engagement"));
        a.findViewById(2).performClick();
        a.findViewById(R.id.next).performClick();
        // The give chooser starts with no rows, unlike the six in the ask wizard.
        ListView people = list(a, 0);
        pick(c, search(people), "lia");
        assertEquals(List.of("Lia Park"), names(people));
        send(a);
        assertTrue(Screens.texts(top(a)).contains("Your evaluation forms are ready. You can fill them in on the pending tasks page."));
        // The giver gets the form to fill in, and the person evaluated gets nothing.
        assertTrue(pending("sara", "\"cluster_name\":\"Communication\"", "\"evaluated_person_name\":\"Lia Park\""));
        assertFalse(pending("lia", "Communication"));
    }

    @Test
    public void meetingFromTheWizard() {
        ActivityController<NewFeedbackActivity> c = meeting();
        NewFeedbackActivity a = c.get();
        // The meeting chooser starts with one row, and two picks are added to it.
        ListView people = list(a, 1);
        pick(c, search(people), "eve");
        pick(c, search(people), "ken");
        ((EditText) a.findViewById(R.id.meetingName)).setText(" Design review ");
        send(a);
        for (String name : new String[] {"sara", "eve", "ken"}) {
            assertTrue(name, pending(name, "\"type\":6", "\"meeting_name\":\"Design review\""));
        }
    }

    @Test
    public void trainingWithAnAccessCode() {
        MeetingActivity m = training();
        ((EditText) m.findViewById(R.id.meetingName)).setText("First aid");
        m.findViewById(R.id.createBtn).performClick();
        Screens.waitFor(() -> m.findViewById(R.id.resultLayout).getVisibility() == View.VISIBLE);
        String code = ((TextView) m.findViewById(R.id.accessCode)).getText().toString();
        // The access code must be exactly six upper-case letters or digits.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        assertTrue(Screens.texts(m).contains("First aid"));

        // A second user signs in within the same test and joins the training with the code just
        // shown.
        MainActivity ken = Screens.signIn("ken@acme.example");
        ken.findViewById(R.id.otherBtn).performClick();
        ken.findViewById(R.id.attendeeCode).performClick();
        Screens.waitFor(() -> ken.findViewById(R.id.accessCode) != null);
        ((EditText) ken.findViewById(R.id.accessCode)).setText(code);
        ken.findViewById(R.id.attendBtn).performClick();
        Screens.next(EvaluateActivity.class);
        // The joiner's pending row has to carry the same code that the creator saw.
        assertTrue(pending("ken", "\"type\":6", "\"training_name\":\"First aid\"", "\"access_code\":\"" + code + "\""));
    }

    @Test
    public void tooFewPeopleToAsk() {
        NewFeedbackActivity a = ask(3).get();
        ListView people = list(a, 6);
        // Clicks go from the last index down, so if a click drops its row, the lower indexes still
        // name the rows they named at the start.
        people.getAdapter().getView(5, null, people).findViewById(R.id.icon).performClick();
        people.getAdapter().getView(4, null, people).findViewById(R.id.icon).performClick();
        people.getAdapter().getView(3, null, people).findViewById(R.id.icon).performClick();
        top(a).findViewById(R.id.send).performClick();
        assertTrue(Screens.dialog().contains("The minimum number of people to choose is 3."));
    }

    @Test
    public void tooFewPeopleForAMeeting() {
        ActivityController<NewFeedbackActivity> c = meeting();
        // The single pick, added to the one starting row, falls short of the meeting minimum shown
        // in the alert.
        pick(c, search(list(c.get(), 1)), "eve");
        top(c.get()).findViewById(R.id.send).performClick();
        assertTrue(Screens.dialog().contains("The minimum number of people to choose is 2."));
    }

    @Test
    public void trainingNeedsAName() {
        MeetingActivity m = training();
        // Creating with the name field left empty is refused with an alert.
        m.findViewById(R.id.createBtn).performClick();
        assertTrue(Screens.dialog().contains("Type the name of the training"));
    }

    // ---- helpers ----

    /** Signs in, and taps the New tab and one of its buttons. */
    private static void tap(String email, int button) {
        MainActivity main = Screens.signIn(email);
        main.findViewById(R.id.newBtn).performClick();
        // The New tab's buttons appear only after the tab is shown, so the wait comes before the
        // click.
        Screens.waitFor(() -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
    }

    /** The NewFeedbackActivity that a New tab button starts. */
    private static ActivityController<NewFeedbackActivity> open(String email, int button) {
        tap(email, button);
        return started();
    }

    /** Sara's ask wizard with one cluster chosen, going on to ChooseEvaluator. */
    private static ActivityController<NewFeedbackActivity> ask(int cluster) {
        ActivityController<NewFeedbackActivity> c = open("sara@acme.example", R.id.askFeedbackBtn);
        Screens.waitFor(() -> c.get().findViewById(cluster) != null);
        c.get().findViewById(cluster).performClick();
        c.get().findViewById(R.id.next).performClick();
        return c;
    }

    /** The meeting wizard: New tab, meeting, "select participants". */
    private static ActivityController<NewFeedbackActivity> meeting() {
        tap("sara@acme.example", R.id.meetingBtn);
        // Item 0 of the dialog opened by the meeting button is the "select participants" choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        return started();
    }

    private static MeetingActivity training() {
        tap("sara@acme.example", R.id.trainingBtn);
        return Screens.next(MeetingActivity.class);
    }

    /** Like Screens.next, but keeps the controller, so that the activity can be resumed after SearchActivity. */
    private static ActivityController<NewFeedbackActivity> started() {
        ActivityController<NewFeedbackActivity> c = Screens.nextController(NewFeedbackActivity.class);
        // The condition always holds; the call gives Screens.waitFor its pass before the
        // controller is returned.
        Screens.waitFor(() -> true);
        return c;
    }

    /** The view of the fragment on top in the wizard. */
    private static View top(NewFeedbackActivity a) {
        // Reads whichever fragment the wizard has placed in the layout container.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.newFeedbackLayout);
        return f.getView();
    }

    /** ChooseEvaluator's person list, once it holds that many rows. */
    private static ListView list(NewFeedbackActivity a, int rows) {
        // Both conditions matter: the chooser's view must exist, and its count of person rows must
        // equal the one asked for.
        Screens.waitFor(() -> top(a).findViewById(R.id.personListView) != null
                && names(top(a).findViewById(R.id.personListView)).size() == rows);
        return top(a).findViewById(R.id.personListView);
    }

    private static List<String> names(ListView people) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = people.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only Map items count as people, so a row such as the "+" row at the end is left out.
            // A null adapter gives an empty list.
            if (adapter.getItem(i) instanceof Map) {
                out.add((String) ((Map<?, ?>) adapter.getItem(i)).get("name"));
            }
        }
        return out;
    }

    /** Taps the "+" under the person list and returns the SearchActivity it opens. */
    private static SearchActivity search(ListView people) {
        ListAdapter adapter = people.getAdapter();
        // The last adapter position is the "+" row; it is built afresh and its text view is
        // clicked.
        adapter.getView(adapter.getCount() - 1, null, people).findViewById(R.id.textView).performClick();
        return Screens.next(SearchActivity.class);
    }

    /** Searches, picks the first hit, and resumes the wizard, which reads the pick. */
    private static void pick(ActivityController<NewFeedbackActivity> c, SearchActivity search, String query) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, true);
        ListView hits = search.findViewById(R.id.listView);
        Screens.waitFor(() -> hits.getAdapter() != null);
        // Passing a null view and id 0 works as long as the list's click handler uses only the
        // position.
        hits.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        // The search screen must finish on a pick. The pause and resume cycle is what brings the
        // wizard back in front.
        c.pause().resume();
        Screens.waitFor(() -> true);
    }

    /** Send, approve, and wait for the Result page. */
    private static void send(NewFeedbackActivity a) {
        top(a).findViewById(R.id.send).performClick();
        Screens.waitFor(() -> Screens.dialog().contains("Do you approve?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the Result fragment replaces the chooser in the container, which
        // marks the send as done.
        Screens.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.newFeedbackLayout) instanceof Result);
    }

    /** Whether the user has a pending row (as JSON text) containing all the parts. */
    private static boolean pending(String name, String... parts) {
        for (JsonElement row : Backend.state().pendingFor(Backend.state().userByEmail(name + "@acme.example"))) {
            // A row matches only if it contains every part. The &= keeps the flag false once a
            // part is missing, and with no parts any row matches.
            boolean all = true;
            for (String part : parts) {
                all &= row.toString().contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
