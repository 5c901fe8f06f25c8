/*
 * A manager signs in and reaches SubUserActivity through the Other menu. Rows are compared as
 * "name / info" strings built from fresh adapter views, and each step polls the main looper
 * through Screens until the expected row count appears. Each row carries users, graph and history
 * icons; tap clicks one of them on a freshly built row view. Each icon leads to its own activity:
 * another SubUserActivity, SubReportActivity, or SubHistoryActivity and from there
 * AttendeesActivity.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Team (Other menu → SubUserActivity): direct reports, search, a manager's team, a member's dashboard and history. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    /**
     * Reseeds the backend so every test starts from the same team data.
     */
    @Before
    public void backend() {
        Screens.backend();
    }

    /** Olivia opens Team from the Other menu; waits for her direct reports. */
    private static SubUserActivity team() {
        MainActivity main = Screens.signIn("olivia@acme.example");
        // The Other menu is opened first, then its team entry.
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.team).performClick();
        SubUserActivity team = Screens.next(SubUserActivity.class);
        // The seed gives this manager two direct reports, and the list fills only after the reply
        // arrives.
        Screens.waitFor(() -> names(team).size() == 2);
        return team;
    }

    /** Name and department of each row. */
    private static List<String> names(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // Checking for a null adapter inside the loop condition yields an empty list before data
        // arrives, so waitFor can keep polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.name)).getText() + " / " + ((TextView) row.findViewById(R.id.info)).getText());
        }
        return out;
    }

    /** Taps an icon of a row of the list. */
    private static void tap(Activity screen, int row, int icon) {
        ListView list = screen.findViewById(R.id.listView);
        // The click works only because the adapter's getView wires the icon's listener on the view
        // it returns.
        list.getAdapter().getView(row, null, list).findViewById(icon).performClick();
    }

    private static void search(SubUserActivity team, String query) {
        // The action bar's right icon reveals the search field; submitting with true fires the
        // query listener.
        team.getSupportActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
        ((SearchView) team.findViewById(R.id.searchView)).setQuery(query, true);
    }

    @Test
    public void teamListsDirectReportsAndSearchesWithinThem() {
        SubUserActivity team = team();
        assertEquals(Arrays.asList("Mark Hill / Sales", "Sara Lane / Engineering"), names(team));
        // The lower-case query "lane" still matches the capitalised name.
        search(team, "lane");
        Screens.waitFor(() -> names(team).size() == 1);
        assertEquals("Sara Lane / Engineering", names(team).get(0));
        search(team, "nobody");
        // A query with no match must empty the list instead of keeping the previous results.
        Screens.waitFor(() -> names(team).isEmpty());
    }

    @Test
    public void teamStartedWithoutExtrasListsOwnDirectReports() {
        Screens.signIn("olivia@acme.example");
        // Built without an intent or extras, the screen falls back to the signed-in user's own
        // direct reports.
        SubUserActivity team = Robolectric.buildActivity(SubUserActivity.class).setup().get();
        Screens.waitFor(() -> names(team).size() == 2);
    }

    @Test
    public void managerAmongThemOpensTheirTeam() {
        SubUserActivity team = team();
        // Row 1 is the second direct report, who manages a team of three.
        tap(team, 1, R.id.users);
        SubUserActivity sara = Screens.next(SubUserActivity.class);
        Screens.waitFor(() -> names(sara).size() == 3);
        assertEquals(Arrays.asList("Eve Stone / Mobile Team", "Ken Ward / Mobile Team", "Lia Park / Engineering"), names(sara));
        // The opened team's screen also shows its owner's name.
        assertTrue(Screens.texts(sara).contains("Sara Lane"));
    }

    @Test
    public void memberDashboardOpensPersonalReport() {
        tap(team(), 1, R.id.graph);
        SubReportActivity dashboard = Screens.next(SubReportActivity.class);
        ListView list = dashboard.findViewById(R.id.listView);
        // The member's dashboard lists three clusters.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        String shown = Screens.texts(list.getAdapter().getView(0, null, list));
        assertTrue(shown, shown.contains("Leadership"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PersonalActivity personal = Screens.next(PersonalActivity.class);
        // userId carries the member whose report is shown, and clusterId the tapped row's cluster.
        assertEquals("3", personal.getIntent().getStringExtra("userId"));
        assertEquals("1", personal.getIntent().getStringExtra("clusterId"));
    }

    @Test
    public void dashboardStartedWithoutExtrasOpensAndReleasesTheLayout() {
        Screens.signIn("olivia@acme.example");
        // Without extras the dashboard must still finish its load and close the progress dialog.
        Robolectric.buildActivity(SubReportActivity.class).setup();
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void memberHistoryOpensParticipants() {
        tap(team(), 1, R.id.history);
        SubHistoryActivity history = Screens.next(SubHistoryActivity.class);
        ListView list = history.findViewById(R.id.listView);
        // The member's history has thirteen entries, and row 0 is the newest.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 13);
        View newest = list.getAdapter().getView(0, null, list);
        assertTrue(Screens.texts(newest).contains("Leadership:\nSara Lane"));
        newest.findViewById(R.id.container).performClick();
        AttendeesActivity attendees = Screens.next(AttendeesActivity.class);
        TextView result = attendees.findViewById(R.id.resultText);
        // The completion text is filled asynchronously, so the test waits for the exact "25%
        // completed".
        Screens.waitFor(() -> result.getText().toString().equals("25% completed"));
        assertTrue(Screens.texts(attendees).contains("Ken Ward"));
    }
}
