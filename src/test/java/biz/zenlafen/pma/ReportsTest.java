/*
 * Drives the report screens end to end under Robolectric. Each test signs a seeded user in through
 * Screens and waits on the main looper for the Home list. It then taps a cluster row and checks
 * the activity that row starts, and what that activity opens in turn. Screens are compared as the
 * newline-joined texts of their visible views, so assertions match prefixes and substrings in view
 * order. Chart values are read back from the first data set of a LineChart on a ViewPager page.
 * The backend is reseeded before every test, so no test depends on another having run first.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import backend.Backend;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * SARA's Home mixes clusters that open PersonalActivity with one that opens
     * DepartmentActivity; OLIVIA's rows used here open DepartmentActivity.
     */
    private static final String SARA = "sara@acme.example", OLIVIA = "olivia@acme.example";

    /**
     * Reseeds the backend and empties FileProvider's static root cache, so saved files resolve
     * under this test's data directory and the share URIs checked later match.
     */
    @Before
    public void backend() {
        Screens.backend();
    }

    @Test
    public void homeShowsClustersWithScoresAndOpensTheirReports() {
        ListView list = home(SARA);
        assertTrue(Screens.texts(list.getRootView()).contains("Acme Works\n☺\n 360"));
        // A row's texts begin with the score, the cluster name, the trend arrow, the change, the
        // "Change" label and the company value, here 79, then 17, then 72.
        assertTrue(row(list, 0), row(list, 0).startsWith("79\nLeadership\n▲\n17\nChange\n72\n"));
        assertTrue(row(list, 3), row(list, 3).startsWith("87\nEngagement\n▲\n2\nChange\n70\n"));

        // For these seed rows the row, not its position alone, decides the target: row 0 opens
        // PersonalActivity with clusterId "1", and row 3 opens DepartmentActivity with "4".
        assertEquals("1", open(list, 0, PersonalActivity.class).getIntent().getStringExtra("clusterId"));
        assertEquals("4", open(list, 3, DepartmentActivity.class).getIntent().getStringExtra("clusterId"));

        MainActivity lia = Screens.signIn("lia@acme.example");
        // The empty-report view only turns visible once the dashboard request has answered, so
        // waiting on it avoids asserting on a half-loaded screen.
        Screens.waitFor(() -> lia.findViewById(R.id.emptyReportInfo).getVisibility() == View.VISIBLE);
        assertTrue(Screens.texts(lia).contains("There is no report to show.") && !Screens.texts(lia).contains("☺"));
    }

    @Test
    public void homeLoadsAgainAfterAFailedFirstRequest() {
        // Stores the session token as Screens.signIn does, but keeps MainActivity unbuilt so the
        // executor can be swapped before its first load starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit()
                .putString("accessToken", Backend.login(SARA)).commit();
        Screens.launch();
        Intent intent = Screens.started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName()));
        // No network while the dashboard first opens: a request thread that starts interrupted fails its call.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            Thread.currentThread().interrupt();
            task.run();
        }).start());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The progress dialog closing marks the end of the failed first load.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Clearing the override lets the retry run its request normally.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Tapping Home must issue the request again; the list only fills if the screen recovers
        // from the earlier failure.
        main.findViewById(R.id.homeBtn).performClick();
        Screens.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
        assertTrue(row(main.findViewById(R.id.listView), 0).startsWith("79\nLeadership\n"));
    }

    @Test
    public void personalReportFollowsTheRaterGroupPages() {
        PersonalActivity personal = open(home(SARA), 0, PersonalActivity.class);
        View header = personal.findViewById(R.id.header);
        // Header texts: score, the info icon's "?", name, arrow, change, "Change", company value,
        // then the label of the selected page, "Company" on page 0.
        assertTrue(Screens.texts(header).startsWith("79\n?\nLeadership\n▲\n17\nChange\n72\nCompany"));
        String rows = Screens.texts(personal.findViewById(R.id.resultLayout));
        assertTrue(rows, rows.startsWith("Vision\n") && rows.contains("Direction\n") && rows.contains("Decision making\n"));
        String bars = Screens.texts(page(personal, 0).getView());
        // Page 0 holds one bar per rater group; Colleague must be missing from the bars even
        // though it has a chart page of its own.
        assertTrue(bars, bars.contains("Manager\n80") && bars.contains("Direct reports\n80") && bars.contains("Peer\n75")
                && bars.contains("Myself\n70") && !bars.contains("Colleague"));

        String[] labels = {"Company", "Manager", "Direct reports", "Peer", "Colleague", "Myself"};
        // Each row holds the expected y values of one page's chart in entry order; Colleague has a
        // single point.
        float[][] points = {{60, 62, 79}, {60, 65, 80}, {55, 60, 80}, {65, 65, 75}, {65}, {80, 80, 70}};
        // Page i shows labels[i - 1] because page 0 is the bar overview; pages 1 to 6 are the
        // per-group charts.
        for (int i = 1; i <= 6; i++) {
            ((ViewPager) personal.findViewById(R.id.viewPager)).setCurrentItem(i, false);
            assertTrue(Screens.texts(header), Screens.texts(header).contains(labels[i - 1]));
            // A delta of 0 demands exact float equality.
            assertArrayEquals(points[i - 1], ys(chart(personal, i)), 0);
        }

        // For a personal report the info screen hides departmentDesc; the department test below
        // expects it visible.
        header.findViewById(R.id.customIcon).performClick();
        InfoActivity info = Screens.next(InfoActivity.class);
        assertEquals(R.layout.info_cluster, info.getIntent().getIntExtra("layout", 0));
        assertEquals(View.GONE, info.findViewById(R.id.departmentDesc).getVisibility());
    }

    @Test
    public void groupWithoutResultsShowsTheEmptyText() {
        // On the third cluster the Manager page, index 2, has no results.
        PersonalActivity personal = open(home(SARA), 2, PersonalActivity.class);
        ((ViewPager) personal.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        assertEquals(View.GONE, chart(personal, 2).getVisibility());
        // Exact equality proves the empty message is the only visible text on that page.
        assertEquals("There is no report to show.\n", Screens.texts(page(personal, 2).getView()));
    }

    @Test
    public void monthWithoutScoreKeepsEachPointUnderItsOwnMonth() {
        LineChart chart = chart(open(home(SARA), 0, PersonalActivity.class), 1);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        int[] monthsBack = {6, 3, 1};
        // Three scored months give exactly three entries, so months without a score add no
        // entries.
        assertEquals(monthsBack.length, set.getEntryCount());
        for (int i = 0; i < monthsBack.length; i++) {
            float x = set.getEntryForIndex(i).getX();
            // Each entry's x must format to its own month: with entries 6, 3 and 1 months back,
            // the second entry's x must read as the short English name of the month three months
            // ago, not a neighbouring one.
            String month = LocalDate.now().minusMonths(monthsBack[i]).getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            assertEquals(month, chart.getXAxis().getValueFormatter().getFormattedValue(x, chart.getXAxis()));
        }
    }

    @Test
    public void personalPdfOpensSavedAndShared() throws Exception {
        // The pdf button generates the document and starts PdfActivity; assertPdf checks its
        // title, the saved copy and the share intent.
        open(home(SARA), 0, PersonalActivity.class).findViewById(R.id.pdf).performClick();
        assertPdf(Screens.next(PdfActivity.class), "Feedback report: Sara");
    }

    @Test
    public void departmentReportShowsSubDepartmentsParticipationAndDetail() {
        DepartmentActivity dep = open(home(OLIVIA), 0, DepartmentActivity.class);
        String texts = Screens.texts(dep);
        // A department header adds the participant count 6 and the participation 67% after the
        // company value.
        assertTrue(texts, texts.contains("83\n?\nEngagement\n▲\n2\nChange\n70\nCompany\n6\nParticipants\n67%\n"));
        // Nested sub-departments appear with a leading "*" in their displayed name.
        assertTrue(texts, texts.contains("\nSales\n83\n") && texts.contains("\nEngineering\n87\n")
                && texts.contains("\n*Field Sales\n80\n") && texts.contains("\n*Mobile Team\n85\n"));

        ((ViewPager) dep.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // The detail layout on page 1 turns visible only after its data arrives.
        Screens.waitFor(() -> dep.findViewById(R.id.detailResultLayout).getVisibility() == View.VISIBLE);
        String detail = Screens.texts(dep.findViewById(R.id.detailResultLayout));
        assertTrue(detail, detail.startsWith("Commitment\n") && detail.contains("Recognition\n"));
        assertArrayEquals(new float[]{65, 81, 83}, ys(page(dep, 1).getView().findViewById(R.id.lineChart)), 0);

        ((ViewGroup) dep.findViewById(R.id.header)).getChildAt(0).findViewById(R.id.customIcon).performClick();
        InfoActivity info = Screens.next(InfoActivity.class);
        assertEquals(R.layout.info_cluster, info.getIntent().getIntExtra("layout", 0));
        assertEquals(View.VISIBLE, info.findViewById(R.id.departmentDesc).getVisibility());
    }

    @Test
    public void subDepartmentBarOpensItsClustersAndTheirReports() {
        DepartmentActivity dep = open(home(OLIVIA), 0, DepartmentActivity.class);
        ((ViewGroup) dep.findViewById(R.id.resultLayout)).getChildAt(1).performClick();
        SubReportActivity sub = Screens.next(SubReportActivity.class);
        ListView list = sub.findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null);
        assertTrue(row(list, 0), row(list, 0).startsWith("87\nEngagement\n▲\n2\n"));
        assertTrue(row(list, 1), row(list, 1).startsWith("78\nWork environment\n▲\n20\n"));
        DepartmentActivity engineering = open(list, 0, DepartmentActivity.class);
        // The Engineering report fills asynchronously, so the test waits for its own
        // sub-department, Mobile Team, to appear.
        Screens.waitFor(() -> Screens.texts(engineering).contains("\nMobile Team\n85\n"));
        assertTrue(Screens.texts(engineering), Screens.texts(engineering).contains("Engineering\n")
                && Screens.texts(engineering.findViewById(R.id.header)).startsWith("87\n?\nEngagement\n"));
    }

    @Test
    public void departmentPdfAndEngagementSheet() throws Exception {
        ListView home = home(OLIVIA);
        // Row 1 of OLIVIA's Home produces a PDF titled for Head Office.
        open(home, 1, DepartmentActivity.class).findViewById(R.id.pdf).performClick();
        assertPdf(Screens.next(PdfActivity.class), "Department report: Head Office");

        DepartmentActivity dep = open(home, 0, DepartmentActivity.class);
        // On the Engagement cluster the pdf button reads "▦" and exports a spreadsheet instead of
        // a PDF.
        assertEquals("▦", ((TextView) dep.findViewById(R.id.pdf)).getText().toString());
        assertTrue(Screens.texts(dep).contains("\n6\nParticipants\n"));
        dep.findViewById(R.id.pdf).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's first item is day 1 of the previous month, in ISO form.
        assertEquals(LocalDate.now().minusMonths(1).withDayOfMonth(1).toString(), picker.getListView().getAdapter().getItem(0).toString());
        shadowOf(picker).clickOnItem(0);
        // Picking a month writes the workbook and starts a share chooser.
        Intent share = chooser();
        File file = new File(dep.getFilesDir(), "EngagementFrequencyReport.xlsx");
        assertStream(share, file, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Head Office", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(LocalDate.now().minusMonths(1).toString().substring(0, 7), sheet.getRow(1).getCell(1).getStringCellValue());
            double answered = 0;
            // Data rows start at row 4; column 5 is summed over consecutive rows sharing row 4's
            // column 2 value, and that sum must equal the 6 participants shown on screen.
            for (int r = 4; sheet.getRow(r).getCell(2).getStringCellValue().equals(sheet.getRow(4).getCell(2).getStringCellValue()); r++) {
                answered += sheet.getRow(r).getCell(5).getNumericCellValue();
            }
            assertEquals(6, answered, 0);
        }
    }

    /** Signs in and waits for the Home rows: Sara's are Leadership, Communication, Teamwork, Engagement, Work environment; Olivia's Engagement, Work environment. */
    private static ListView home(String email) {
        ListView list = Screens.signIn(email).findViewById(R.id.listView);
        Screens.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The texts of a list row as the list shows it. */
    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // outside the visible area can be read too.
        return Screens.texts(list.getAdapter().getView(position, null, list));
    }

    /** Taps a cluster row and returns the screen it opens. */
    private static <T extends Activity> T open(ListView list, int position, Class<T> type) {
        // A null view still reaches the list's item listener with the position.
        list.performItemClick(null, position, 0);
        return Screens.next(type);
    }

    private static Fragment page(Activity activity, int position) {
        // Finds a page by its "android:switcher:<pager id>:<position>" tag, so this returns null
        // until the pager has created that page.
        return ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    private static LineChart chart(Activity activity, int position) {
        // Both the fragment and its view must exist before the chart can be looked up.
        Screens.waitFor(() -> page(activity, position) != null && page(activity, position).getView() != null);
        return page(activity, position).getView().findViewById(R.id.lineChart);
    }

    private static float[] ys(LineChart chart) {
        // Only the first data set is read; any further sets are ignored.
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        float[] out = new float[set.getEntryCount()];
        for (int i = 0; i < out.length; i++) out[i] = set.getEntryForIndex(i).getY();
        return out;
    }

    /** The PDF reached the viewer, was saved under its name and is offered through the FileProvider. */
    private static void assertPdf(PdfActivity pdf, String title) throws Exception {
        byte[] bytes = ((PDFView) pdf.findViewById(R.id.pdfView)).getDocument();
        // The Title is matched as a prefix, so any text after the expected title is accepted.
        assertEquals(title, new PdfReader(bytes).getInfo().get("Title").toString().substring(0, title.length()));
        File file = new File(pdf.getFilesDir(), "Intsases-Rapor.pdf");
        // The bytes on disk must be identical to those loaded into the viewer.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        pdf.findViewById(R.id.share).performClick();
        assertStream(chooser(), file, "application/pdf");
    }

    /** The next share chooser the app started. */
    private static Intent chooser() {
        // Started activities that are not choosers are consumed and skipped.
        return Screens.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
    }

    private static void assertStream(Intent chooser, File file, String type) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Expects the provider authority, a files segment and the URI-encoded file name.
        assertEquals("content://biz.zenlafen.pma.provider/files/" + Uri.encode(file.getName()), uri.toString());
        assertTrue(file.length() > 0);
    }
}
