/*
 * Robolectric tests that drive the 360-degree process screens against the in-memory backend
 * prepared by Screens.backend() before every test. Each test signs in a fixture user, clicks from
 * MainActivity into the choose, approval, detail, evaluate, report, radar and PDF screens, and
 * then checks both the views and Backend.state(). Several tests change Backend.state() before or
 * during navigation to set up their case. The private helpers do the navigation and read views
 * back as plain text, and Screens.waitFor is given a condition before any view that is filled
 * after a load is read.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Model.Answer;
import backend.Model.Participant;
import biz.zenlafen.pma.fragments.process360.ReportDetail;
import biz.zenlafen.pma.fragments.process360.SubUser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Process360Test {

    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void myProcessShowsWizardListAndFinishedReport() {
        // The flag is set before signing in, so the screens built at sign-in already see a 180
        // process. The home icon then reads " 180", with a leading space, and another user's
        // process360Text contains "180".
        Backend.state().process(1).is180 = true;
        MainActivity nina = Screens.signIn("nina@acme.example");
        View homeIcon = nina.getSupportActionBar().getCustomView().findViewById(R.id.rightIconLayout);
        assertEquals(" 180", ((TextView) homeIcon.findViewById(R.id.rightIcon2)).getText().toString());
        homeIcon.performClick();
        // In this state the evaluate step is hidden and only the choose step is offered.
        Screens.waitFor(() -> nina.findViewById(R.id.wizardLayout) != null && nina.findViewById(R.id.wizardLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, nina.findViewById(R.id.evaluateInfo).getVisibility());
        nina.findViewById(R.id.chooseInfo).performClick();
        // The extra is the participant id, not the process id: it is 3 here, the same row whose
        // selections chooseAssessorsWithinLimitsAndSend reads through participant(3).
        assertEquals(3, Screens.next(Process360ChooseActivity.class).getIntent().getIntExtra("process360_id", 0));
        // rightIcon switches the wizard area to the list of finished processes.
        nina.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
        assertTrue(Screens.texts(nina.findViewById(R.id.reportLayout)).contains("Leadership 360"));

        MainActivity sara = open360("sara@acme.example");
        assertTrue(((TextView) sara.findViewById(R.id.process360Text)).getText().toString().contains("180"));
        LinearLayout list = sara.findViewById(R.id.reportLayout);
        Screens.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // The report intent carries the process id as the String "1", while the choose screen gets
        // an int extra.
        Intent report = Screens.next(Process360Activity.class).getIntent();
        assertEquals("report", report.getStringExtra("type"));
        assertEquals("1", report.getStringExtra("process360Id"));

        // For this user both 360 entry points are hidden, the menu button as GONE and the header
        // icon as INVISIBLE.
        MainActivity lia = Screens.signIn("lia@acme.example");
        assertEquals(View.GONE, lia.findViewById(R.id.process360).getVisibility());
        assertEquals(View.INVISIBLE, lia.getSupportActionBar().getCustomView().findViewById(R.id.rightIconLayout).getVisibility());
    }

    @Test
    public void chooseRowTappedAfterAnEvaluateWizardShowsTheChooseStep() {
        // A second participant row in process 1, with status 2, gives the report list a row at
        // index 1. Tapping that row after the evaluate wizard must switch the wizard to the choose
        // step, whose extra is this row's id 7.
        Participant second = new Participant();
        second.id = 7;
        second.processId = 1;
        second.userId = 8;
        second.processStatus = 2;
        Backend.state().participants.add(second);
        MainActivity ken = open360("ken@acme.example");
        Screens.waitFor(() -> ken.findViewById(R.id.wizardLayout).getVisibility() == View.VISIBLE);
        ken.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
        ((LinearLayout) ken.findViewById(R.id.reportLayout)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, ken.findViewById(R.id.chooseInfo).getVisibility());
        ken.findViewById(R.id.chooseInfo).performClick();
        assertEquals(7, Screens.next(Process360ChooseActivity.class).getIntent().getIntExtra("process360_id", 0));
    }

    @Test
    public void chooseAssessorsWithinLimitsAndSend() {
        // Tom is one of the three predefined assessors, so picking him adds no custom row.
        MainActivity nina = Screens.signIn("nina@acme.example");
        // A predefined pick is dropped, and does not come back when the screen is opened again.
        ActivityController<Process360ChooseActivity> first = openChoose(nina);
        pick(first, "Tom");
        assertEquals(0, ((LinearLayout) first.get().findViewById(R.id.customList)).getChildCount());
        first.pause().stop().destroy();

        ActivityController<Process360ChooseActivity> c = openChoose(nina);
        Process360ChooseActivity choose = c.get();
        LinearLayout predefined = choose.findViewById(R.id.preDefinedList), picks = choose.findViewById(R.id.customList);
        // Each predefined row gives a name line and then a relation line.
        assertEquals("Tom Reed\nManager\nAli Demir\nPeer\nMark Hill\nColleague\n", Screens.texts(predefined));

        pick(c, "Lia");
        // Lia cannot be picked: a limit dialog is shown and customList stays empty.
        Screens.waitFor(() -> Screens.dialog().contains("limiti dolmuştur"));
        assertEquals(0, picks.getChildCount());
        pick(c, "Eve");
        Screens.waitFor(() -> picks.getChildCount() == 1);
        pick(c, "Ken");
        Screens.waitFor(() -> picks.getChildCount() == 2);
        choose.findViewById(R.id.send).performClick();
        // The three predefined rows plus two picks still fail the minimum check, so the minimum of
        // 3 is counted on custom picks only.
        Screens.waitFor(() -> Screens.dialog().contains("The minimum number of assessors is 3."));
        pick(c, "Sara");
        Screens.waitFor(() -> picks.getChildCount() == 3);
        pick(c, "Olivia");
        Screens.waitFor(() -> picks.getChildCount() == 4);
        // Index 3 is the fourth pick, Olivia, so removing it leaves Eve, Ken and Sara.
        picks.getChildAt(3).findViewById(R.id.remove).performClick();
        // Every pick row starts with a line holding the fa_times glyph of its remove button; the
        // regex strips those lines so that only the names are compared.
        assertEquals("Eve Stone\nKen Ward\nSara Lane\n", Screens.texts(picks).replaceAll("(?m)^" + choose.getString(R.string.fa_times) + "\n", ""));
        assertEquals("Selections left: 3", ((TextView) choose.findViewById(R.id.selectionCount)).getText().toString());

        choose.findViewById(R.id.send).performClick();
        Screens.waitFor(choose::isFinishing);
        // Six ids are stored, as many as the three predefined rows plus the three kept picks; the
        // removed pick is not among them.
        assertEquals(List.of(4, 6, 2, 7, 8, 3), Backend.state().participant(3).selected);
        // Sending gives Tom a pending task of type 3 for participant 3, the approval step that
        // openApproval later acts on.
        assertTrue(tasks("tom@acme.example", 3).contains("{\"id\":3,"));
    }

    @Test
    public void chooseScreenOfAProcessGoneMeanwhileIsNotLeftBlocked() {
        clickPending(Screens.signIn("nina@acme.example"), "Choose the assessors");
        // The participant is removed after the pending row is tapped but before the choose screen
        // is read, so its load finds nothing.
        Backend.state().participants.remove(Backend.state().participant(3));
        // The dialog count is taken first, so the wait below sees a new dialog that was shown and
        // then closed, rather than an older one.
        int shown = ShadowDialog.getShownDialogs().size();
        Process360ChooseActivity choose = Screens.next(Process360ChooseActivity.class);
        Screens.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((LinearLayout) choose.findViewById(R.id.preDefinedList)).getChildCount());
    }

    @Test
    public void managerApprovesAssessors() {
        // openApproval has already checked the two rows listed for approval.
        Process360AssessorConfirmActivity confirm = openApproval();
        confirm.findViewById(R.id.confirm).performClick();
        Screens.waitFor(confirm::isFinishing);
        // Approval moves participant 4 to status 3 and creates one answer per rater for that
        // participant, five in this fixture.
        assertEquals(3, Backend.state().participant(4).processStatus);
        List<Integer> raters = new ArrayList<>();
        for (Answer a : Backend.state().answers) if (a.process360Id == 4) raters.add(a.userId);
        assertEquals(List.of(6, 4, 5, 2, 7), raters);
        // Each rater gets a task of type 7 naming the person being evaluated.
        assertTrue(tasks("eve@acme.example", 7).contains("\"evaluated_person_name\":\"Ali Demir\""));
    }

    @Test
    public void managerSendsAssessorsBackWithNote() {
        Process360AssessorConfirmActivity confirm = openApproval();
        // Rejecting with an empty note only shows an alert; the screen stays open.
        confirm.findViewById(R.id.reject).performClick();
        assertTrue(Screens.dialog().contains("Please write a correction note."));
        ((EditText) confirm.findViewById(R.id.correctionNote)).setText("Add a peer from Sales");
        confirm.findViewById(R.id.reject).performClick();
        Screens.waitFor(confirm::isFinishing);
        assertEquals("Add a peer from Sales", Backend.state().participant(4).correctionNote);
        // Rejection hands the choose task (type 2) back to the evaluated person and removes Tom's
        // type 3 approval task, so his list is "[]".
        assertTrue(tasks("ali@acme.example", 2).contains("{\"id\":4,"));
        assertEquals("[]", tasks("tom@acme.example", 3));
    }

    @Test
    public void decisionTheServerRefusesKeepsTheScreenOpen() {
        Process360AssessorConfirmActivity confirm = openApproval();
        // Marking the row as already confirmed after the screen has loaded makes the decision fail
        // on the backend side.
        Backend.state().participant(4).isConfirmed = true;
        ((EditText) confirm.findViewById(R.id.correctionNote)).setText("Add a peer from Sales");
        confirm.findViewById(R.id.reject).performClick();
        // The wait ends when the progress dialog closes; the screen must then still be open for a
        // retry.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void detailShowsProgressAndSelfEvaluationMovesIt() {
        MainActivity ken = open360("ken@acme.example");
        Screens.waitFor(() -> ken.findViewById(R.id.wizardLayout).getVisibility() == View.VISIBLE);
        Process360Activity detail = openDetail(ken);
        assertEquals("%75 completed", ((TextView) detail.findViewById(R.id.resultText)).getText().toString());
        // listView2 holds the others who evaluate this user, each with a relation line; listView1
        // holds the people this user evaluates, with ✓ or an Evaluate button.
        assertEquals("Sara Lane\nManager\nLia Park\nPeer\nEve Stone\nPeer\n", rows(detail.findViewById(R.id.listView2)));
        ListView byMe = detail.findViewById(R.id.listView1);
        assertEquals("Sara Lane\n✓\nEve Stone\n✓\nKen Ward\nEvaluate\n", rows(byMe));

        // Row 2 is the user's own self-evaluation, the only row still showing Evaluate.
        byMe.getAdapter().getView(2, null, byMe).findViewById(R.id.evaluateBtn).performClick();
        EvaluateActivity evaluate = Screens.next(EvaluateActivity.class);
        ListView list = evaluate.findViewById(R.id.listView);
        // The wrapped adapter has a header and a footer around the questions, so a count of 10
        // means the whole form is built and the save button sits in the footer at position 9.
        Screens.waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter && list.getAdapter().getCount() == 10);
        ListAdapter questions = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView with a null convertView builds each question row anew, so every question gets
        // p_3 even though the screen lays out only a few rows.
        for (int i = 0; i < questions.getCount(); i++) questions.getView(i, null, list).findViewById(R.id.p_3).performClick();
        list.getAdapter().getView(9, null, list).findViewById(R.id.save).performClick();
        Screens.waitFor(evaluate::isFinishing);
        Answer self = Backend.state().answer(100);
        assertTrue(self.answered());
        // Tapping p_3 stores the value 4, shown here for question "204".
        assertEquals(4, self.values.get("204").getAsInt());

        assertEquals("%100 completed", ((TextView) openDetail(ken).findViewById(R.id.resultText)).getText().toString());
    }

    @Test
    public void eachAssessorLabelHasItsOwnBackground() {
        MainActivity ken = open360("ken@acme.example");
        Screens.waitFor(() -> ken.findViewById(R.id.wizardLayout).getVisibility() == View.VISIBLE);
        ListView others = openDetail(ken).findViewById(R.id.listView2);
        View first = others.getAdapter().getView(0, null, others).findViewById(R.id.label);
        // Building row 1 right after row 0 checks whether the two rows share a drawable.
        others.getAdapter().getView(1, null, others);
        // A Drawable calls back only the view it was last set on; if the label background were
        // shared, building row 1 would move the callback to row 1's label and this check would
        // fail.
        assertSame(first, first.getBackground().getCallback());
        assertNotNull(first.getBackground().getColorFilter());
    }

    @Test
    public void reportShowsBarsPerRelationDetailAndRadar() {
        Process360Activity report = openReport("sara@acme.example");
        String rows = rows(report.findViewById(R.id.listView));
        // Each cluster row gives its name, its score and a "…" detail icon, followed by one row
        // per relation with its score.
        assertTrue(rows, rows.startsWith("Leadership\n80\n…\n"));
        assertTrue(rows, rows.contains("Manager\n85\nDirect reports\n84\nPeer\n60\nMyself\n80\nCommunication\n74\n…\n"));

        ListView dims = firstClusterDetail(report).findViewById(R.id.listView);
        assertEquals("Leadership", title(report));
        // The detail page breaks each dimension of the cluster, here Vision at 86, down by
        // relation in the same way.
        assertTrue(rows(dims).startsWith("Vision\n86\nManager\n100\nDirect reports\n90\nPeer\n60\nMyself\n80\nDecision making\n"));

        // Back pops the detail fragment, so the radar button of the report page is reachable
        // again.
        report.onBackPressed();
        report.findViewById(R.id.radar).performClick();
        RadarChartActivity radar = Screens.next(RadarChartActivity.class);
        RadarData data = ((RadarChart) radar.findViewById(R.id.radarChart)).getData();
        assertEquals(4, data.getDataSetCount());
        assertEquals("All others", data.getDataSetByIndex(3).getLabel());
        // The fourth data set, "All others", has 74.4 on its second axis, within a tolerance of
        // 0.01.
        assertEquals(74.4f, data.getDataSetByIndex(3).getEntryForIndex(1).getValue(), 0.01f);

        // With "103" added to the process parameters, the same relation scores are labelled
        // Colleague instead of Peer.
        Backend.state().process(1).parameters.add("103");
        String merged = rows(openReport("sara@acme.example").findViewById(R.id.listView));
        assertTrue(merged, merged.contains("Manager\n85\nDirect reports\n84\nColleague\n60\nMyself\n80\n"));
        assertFalse(merged, merged.contains("Peer"));
    }

    @Test
    public void reportPdfOpensInPdfActivity() {
        // Both the report page and the cluster detail page have a PDF button, and both must open
        // the same document.
        Process360Activity report = openReport("sara@acme.example");
        report.findViewById(R.id.pdf).performClick();
        assertPdf(Screens.next(PdfActivity.class));
        firstClusterDetail(report).findViewById(R.id.pdf).performClick();
        assertPdf(Screens.next(PdfActivity.class));
    }

    private static void assertPdf(PdfActivity pdf) {
        assertEquals("Intsases-Rapor-Sara Lane.pdf", pdf.getIntent().getStringExtra("name"));
        byte[] bytes = ((PDFView) pdf.findViewById(R.id.pdfView)).getDocument();
        // The first four bytes are the standard "%PDF" header, which is ASCII, so the default
        // charset decodes them.
        assertEquals("%PDF", new String(bytes, 0, 4));
    }

    @Test
    public void myTeamOpensMemberReportAndTheirTeam() {
        Process360Activity mine = openReport("olivia@acme.example");
        ListView team = openTeam(mine);
        // Each team row has an empty second text line, which is why the names are followed by
        // "\n\n".
        assertEquals("Sara Lane\n\n", rows(team));
        assertEquals("My team", title(mine));
        // Opening a member's report changes the title from "My team" to that member's name, and
        // the member's own team can then be opened from it.
        team.performItemClick(team.getAdapter().getView(0, null, team), 0, 0);
        Process360Activity sara = Screens.next(Process360Activity.class);
        Screens.waitFor(() -> ((ListView) sara.findViewById(R.id.listView)).getAdapter() != null);
        assertEquals("Sara Lane", title(sara));
        assertTrue(rows(sara.findViewById(R.id.listView)).startsWith("Leadership\n80\n…\n"));
        assertEquals("Eve Stone\n\nKen Ward\n\n", rows(openTeam(sara)));
        assertEquals("Sara Lane", title(sara));
    }

    // helpers

    private static MainActivity open360(String email) {
        // The wait below covers only the existence of reportLayout; callers wait for its rows
        // themselves.
        MainActivity main = Screens.signIn(email);
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.process360).performClick();
        Screens.waitFor(() -> main.findViewById(R.id.reportLayout) != null);
        return main;
    }

    /** My finished process from the 360 list, opened as its report. */
    private static Process360Activity openReport(String email) {
        LinearLayout list = open360(email).findViewById(R.id.reportLayout);
        // Exactly one row is awaited, so this helper is only used with users who have a single
        // finished process.
        Screens.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Process360Activity report = Screens.next(Process360Activity.class);
        Screens.waitFor(() -> ((ListView) report.findViewById(R.id.listView)).getAdapter() != null);
        return report;
    }

    /** Taps the first cluster's detail icon of a report and returns the detail page shown. */
    private static View firstClusterDetail(Process360Activity report) {
        ListView list = report.findViewById(R.id.listView);
        // The row is built by the adapter with no convertView; its click listener is set there, so
        // tapping it works without any layout.
        list.getAdapter().getView(0, null, list).findViewById(R.id.actionIcon).performClick();
        Screens.waitFor(() -> report.getSupportFragmentManager().findFragmentById(R.id.process360Layout) instanceof ReportDetail);
        return report.getSupportFragmentManager().findFragmentById(R.id.process360Layout).getView();
    }

    private static Process360Activity openDetail(MainActivity main) {
        main.findViewById(R.id.evaluateInfo).performClick();
        Process360Activity detail = Screens.next(Process360Activity.class);
        // An adapter on listView2 marks the end of the detail load.
        Screens.waitFor(() -> ((ListView) detail.findViewById(R.id.listView2)).getAdapter() != null);
        return detail;
    }

    /** Taps the team icon of a report and returns the team list shown. */
    private static ListView openTeam(Process360Activity report) {
        View users = report.findViewById(R.id.users);
        // The team icon gets its listener only after the report has loaded, so clicking it earlier
        // would do nothing.
        Screens.waitFor(users::hasOnClickListeners);
        users.performClick();
        Screens.waitFor(() -> report.getSupportFragmentManager().findFragmentById(R.id.process360Layout) instanceof SubUser);
        return report.getSupportFragmentManager().findFragmentById(R.id.process360Layout).getView().findViewById(R.id.listView);
    }

    private static Process360AssessorConfirmActivity openApproval() {
        clickPending(Screens.signIn("tom@acme.example"), "Approve the assessors of\nAli Demir");
        Process360AssessorConfirmActivity confirm = Screens.next(Process360AssessorConfirmActivity.class);
        Screens.waitFor(() -> ((ListView) confirm.findViewById(R.id.listView)).getAdapter() != null);
        assertEquals("Mark Hill\nManager\nEve Stone\nColleague\n", rows(confirm.findViewById(R.id.listView)));
        return confirm;
    }

    /** Opens the Pending tab and taps the action button of the row showing the text. */
    private static void clickPending(MainActivity main, String text) {
        main.findViewById(R.id.pendingBtn).performClick();
        // The Pending tab's list is created on demand, so it is first awaited and only then looked
        // up.
        Screens.waitFor(() -> main.findViewById(R.id.pendingList) != null);
        ListView list = main.findViewById(R.id.pendingList);
        Screens.waitFor(() -> list.getAdapter() != null && rows(list).contains(text));
        // Rows are built through the adapter so that ones off screen are found too; the loop
        // clicks only the first row whose text matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screens.texts(row).contains(text)) {
                row.findViewById(R.id.actionBtn).performClick();
                return;
            }
        }
    }

    /** Opens the choose screen from the Pending tab and waits for its three predefined assessors. */
    private static ActivityController<Process360ChooseActivity> openChoose(MainActivity main) {
        clickPending(main, "Choose the assessors");
        // A controller is returned instead of the activity, so tests can pause, resume or destroy
        // the screen themselves.
        ActivityController<Process360ChooseActivity> c = Screens.nextController(Process360ChooseActivity.class);
        LinearLayout predefined = c.get().findViewById(R.id.preDefinedList);
        Screens.waitFor(() -> predefined.getChildCount() == 3);
        return c;
    }

    /** Picks a person through SearchActivity and brings the choose screen back to the front. */
    private static void pick(ActivityController<Process360ChooseActivity> choose, String name) {
        choose.get().findViewById(R.id.choose).performClick();
        SearchActivity search = Screens.next(SearchActivity.class);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(name, true);
        ListView list = search.findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing a hit finishes SearchActivity right away.
        assertTrue(search.isFinishing());
        // The choose screen's lifecycle is driven through the controller here, so pausing and
        // resuming it is what lets it take up the new pick.
        choose.pause().resume();
    }

    /** A user's pending rows of one type, as JSON text. */
    private static String tasks(String email, int type) {
        JsonArray out = new JsonArray();
        for (JsonElement r : Backend.state().pendingFor(Backend.state().userByEmail(email)))
            if (r.getAsJsonObject().get("type").getAsInt() == type) out.add(r);
        return out.toString();
    }

    /** The texts of every row of a list, built through its adapter. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // Building every row through the adapter includes rows a ListView has not laid out; each
        // row's text ends with a newline.
        for (int i = 0; i < adapter.getCount(); i++) out.append(Screens.texts(adapter.getView(i, null, list)));
        return out.toString();
    }

    private static String title(AppCompatActivity activity) {
        // Titles are read from the custom action bar view, where the screens write them.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }
}
