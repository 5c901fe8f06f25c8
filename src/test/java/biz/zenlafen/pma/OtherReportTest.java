/*
 * Checks the Other reports screen: its list, its empty state, and how each kind of report opens.
 * Each test signs in one user, opens the list and taps a row by its name. PDF reports show in
 * PdfActivity's PDFView, HTML reports load into a WebView from a saved file, and department
 * reports first ask for a department in a list dialog. read() maps a content URI back to the file
 * in the app's files directory, so the bytes shown or shared can be compared with what was saved.
 */
package biz.zenlafen.pma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;


import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.common.util.IOUtils;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherReportTest {

    @Before
    public void backend() {
        Screens.backend();
    }

    /** Sara opens Other → Other reports and waits for the list or the empty message. */
    private static MainActivity openOtherReports() {
        MainActivity main = Screens.signIn("sara@acme.example");
        main.findViewById(R.id.otherBtn).performClick();
        main.findViewById(R.id.otherReport).performClick();
        // Either outcome ends the wait, an adapter on the list or the visible empty layout, so the
        // empty-state test can use this helper too.
        Screens.waitFor(() -> main.findViewById(R.id.listView) != null
                && (((ListView) main.findViewById(R.id.listView)).getAdapter() != null
                || main.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE));
        return main;
    }

    /** Taps the row showing that name. */
    private static void tap(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row item is a Map, and rows are matched by its "name" entry. Without a match
            // the test fails with an AssertionError naming the row.
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("name").equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The saved file behind a FileProvider URI of the app's files. */
    private static byte[] read(Uri uri) throws Exception {
        // Removing the last path segment must leave the provider's files prefix; for example,
        // "…/files/a.pdf" becomes "…/files/". So only a file at the top of getFilesDir is read.
        assertEquals("content://biz.zenlafen.pma.provider/files/", uri.toString().replace(uri.getLastPathSegment(), ""));
        try (InputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment()))) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void otherReportsList() {
        MainActivity main = openOtherReports();
        String texts = Screens.texts(main);
        assertTrue(texts, texts.contains("Participation by department\nEngagement summary\nSurvey results\n"));
    }

    @Test
    public void noOtherReportsShowsEmptyMessage() {
        Backend.state().otherReports.clear();
        MainActivity main = openOtherReports();
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
        assertTrue(Screens.texts(main).contains("There is no report to show."));
    }

    @Test
    public void pdfReportShownAndShared() throws Exception {
        tap(openOtherReports(), "Survey results");
        PdfActivity pdf = Screens.next(PdfActivity.class);
        // The bytes PDFView was given are read with PdfReader, so the check covers the document's
        // Title metadata and not only its rendering.
        byte[] document = ((PDFView) pdf.findViewById(R.id.pdfView)).getDocument();
        assertEquals("Survey results: Acme Works", new PdfReader(document).getInfo().get("Title"));

        pdf.findViewById(R.id.share).performClick();
        // The share button starts a chooser; the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT, and its stream must hold the same bytes as the shown document.
        Intent send = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertArrayEquals(document, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void leavingTheScreenBeforeTheDownloadEndsKeepsTheAppRunning() {
        MainActivity main = openOtherReports();
        tap(main, "Survey results");
        // Tapping a row opens a progress dialog for the download; it is kept so the test can watch
        // it close.
        Dialog progress = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.historyBtn).performClick();
        // Runs the tab switch at once, so the screen is gone while the download is still running.
        main.getSupportFragmentManager().executePendingTransactions();
        // The only check is that the dialog closes without the test failing.
        Screens.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void htmlReportShownInWebViewFromSavedFile() throws Exception {
        tap(openOtherReports(), "Engagement summary");
        PdfActivity pdf = Screens.next(PdfActivity.class);
        WebView web = pdf.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The WebView's last URL is a content URI; its file is read back and decoded as UTF-8 to
        // check the heading and a table cell.
        String page = new String(read(Uri.parse(shadowOf(web).getLastLoadedUrl())), "UTF-8");
        assertTrue(page, page.contains("<h1>Engagement summary: Acme Works</h1>") && page.contains("<td>Engagement</td>"));
    }

    @Test
    public void departmentReportAfterChoosingDepartment() throws Exception {
        tap(openOtherReports(), "Participation by department");
        // The progress dialog is an AlertDialog too: wait for the one with items.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Both departments are offered, in this order.
        assertEquals("[Engineering, Mobile Team]", Arrays.toString(shadowOf(picker).getItems()));

        // Picking the second item produces a report whose title names that department.
        shadowOf(picker).clickOnItem(1);
        PdfActivity pdf = Screens.next(PdfActivity.class);
        byte[] document = ((PDFView) pdf.findViewById(R.id.pdfView)).getDocument();
        assertEquals("Participation by department: Mobile Team", new PdfReader(document).getInfo().get("Title"));
    }
}
