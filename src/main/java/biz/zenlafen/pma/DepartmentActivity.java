/*
 * Shows one department's scores for one cluster, read from a report JSON taken from the extras or
 * from preferences, as a header card, a list of bars, and a two-page pager whose second page lists
 * dimension bars with their questions. onCreate runs initLayout and then handleReport, which fills
 * report, depReport and lastReport and calls refreshDepartments. That method loads the departments
 * array and calls initHeader, which builds the first list through initResult. initResult and
 * initSubResult both write into the shared resultLayout and detailResultLayout from the fields
 * report, clusterId and departments. The pdf button either fetches a PDF through DownloadPdf or,
 * for "ees" clusters, offers a month picker whose choice DownloadExcel fetches, saves and shares
 * as a spreadsheet.
 */
package biz.zenlafen.pma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.department.Detail;
import biz.zenlafen.pma.fragments.department.General;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentActivity extends AppCompatActivity {
    Utils utils;
    /**
     * This department's report for the current cluster; initDatePopUp lists its keys as the months
     * it offers.
     */
    public JSONObject depReport;
    JSONObject clusterObj;
    TextView search, pdf;
    Bundle extra;
    JSONArray departments;
    LinearLayout resultLayout, detailResultLayout;
    Button openSubResults;
    String clusterId;
    /**
     * report is the "d" object keyed by department id; lastReport is derived from depReport and
     * feeds the header and the detail page.
     */
    public JSONObject report, lastReport;
    ViewPager viewPager;
    boolean firstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);
        utils = new Utils(this);

        // With a "title" extra the report comes from the "result" extra and departments from the
        // network; without one, both come from preferences and the action bar is hidden.
        extra = getIntent().getExtras();
        if (extra != null && extra.containsKey("title")) {
            utils.addDefaultActionBar(getSupportActionBar(), extra.getString("title"), R.color.colorPrimary);
        } else {
            getSupportActionBar().hide();
        }
        // initLayout must run first: handleReport changes the text and listener of pdf, which
        // initLayout looks up and gives its default PDF listener.
        initLayout();
        handleReport();
    }


    private void initLayout() {
        resultLayout = findViewById(R.id.resultLayout);
        detailResultLayout = findViewById(R.id.detailResultLayout);
        openSubResults = findViewById(R.id.openSubResults);
        final TextView closeSubResult = findViewById(R.id.closeSubResult);
        utils.initFontAwesomeIcon(closeSubResult);
        // Rebuilding with "sub" puts each department's dimension bars right after that
        // department's bar in resultLayout; closing rebuilds the plain list.
        openSubResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initResult("sub");
                closeSubResult.setVisibility(View.VISIBLE);
                openSubResults.setVisibility(View.GONE);
            }
        });
        closeSubResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initResult("");
                closeSubResult.setVisibility(View.GONE);
                openSubResults.setVisibility(View.VISIBLE);
            }
        });

        viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(viewPager, true);
        // The pager's fragments are General on page 0 and Detail on page 1, while the lists
        // themselves live in resultLayout and detailResultLayout of this activity, which the
        // listener below swaps on each page change.
        PagerAdapter pagerAdapter = new CustomViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the pager has come to rest on position. firstOpen stays true
                // until page 1 has been selected once. Until then, the settle reported when the
                // pager is first laid out on page 0 does not rebuild the result list.
                if (positionOffset == 0 && firstOpen == false) {
                    // Back on page 0 the plain department list is rebuilt, and the open button
                    // reappears only if that list has any bars.
                    if (position == 0) {
                        searchIcon(false);
                        detailResultLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.VISIBLE);
                        closeSubResult.setVisibility(View.GONE);
                        if (resultLayout.getChildCount() > 0) {
                            openSubResults.setVisibility(View.VISIBLE);
                        }
                        initResult("");
                    } else if (position == 1) {
                        searchIcon(true);
                        detailResultLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                        closeSubResult.setVisibility(View.GONE);
                        openSubResults.setVisibility(View.GONE);
                        // initSubResult with status 1 returns at once when detailResultLayout
                        // already has rows, so the detail page is built only on the first visit.
                        // With the empty lastReport left by a failed handleReport, both arguments
                        // are null and its catch leaves the page empty.
                        initSubResult(1, lastReport.optJSONObject("dimensions"), lastReport.optJSONObject("s_dimensions"));
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1)
                    firstOpen = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        final TextView closeView = findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        search = findViewById(R.id.search);
        utils.initFontAwesomeIcon(search);
        // searchIcon ignores its argument, so the search view stays invisible whichever page is
        // shown.
        searchIcon(false);
        pdf = findViewById(R.id.pdf);
        utils.initFontAwesomeIcon(pdf);
        // Default action; handleReport replaces this listener for clusters of type "ees".
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Download pdf
                new DownloadPdf().execute();
            }
        });
    }

    private void handleReport() {
        try {
            // A missing clusterId becomes "", which then fails the cluster lookup in the report
            // and lands in the catch.
            clusterId = extra.getString("clusterId", "");
            clusterObj = utils.getClientObject(clusterId, "c");
            // For "ees" clusters the button shows the spreadsheet icon and opens the month picker
            // instead of downloading the PDF.
            if (clusterObj.optString("c_type").equals("ees")) {
                pdf.setText(getString(R.string.fa_file_excel));
                pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        initDatePopUp();
                    }
                });
            }
            if (extra != null && extra.containsKey("title")) {
                report = (new JSONObject(extra.getString("result", ""))).getJSONObject("d");
            } else {
                report = (new JSONObject(utils.getPreferencesValue("report"))).getJSONObject("d");
            }
            // The report is keyed first by department id, then by cluster id. If any step throws,
            // depReport stays null and refreshDepartments is never called, so no header or bars
            // appear; the catch below shows the error and leaves an empty lastReport for the pages.
            depReport = report.getJSONObject(String.valueOf(extra.getString("departmentId"))).getJSONObject(clusterId);
            // The header reads g_point, c_point, icon and color from lastReport; page 1 reads its
            // "dimensions" and "s_dimensions" objects.
            lastReport = utils.getLastReport(depReport, "d");
            refreshDepartments();
        } catch (Exception e) {
            lastReport = new JSONObject();
            utils.alert("", getString(R.string.error));
        }
    }


    // Start Excel Frequency
    private void initDatePopUp() {
        // Each key of depReport becomes one choice. If depReport is null, the catch leaves the
        // list empty and the dialog shows no items.
        List<String> dateItems = new ArrayList<>();
        try {
            Iterator iter = depReport.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                dateItems.add(key);
            }
        } catch (Exception e) {
        }
        final String[] dates = new String[dateItems.size()];
        for (int i = 0; i < dateItems.size(); i++) {
            dates[i] = dateItems.get(i);
        }
        // Keys sort in reverse string order, so for keys "B-2" and "A-9" the dialog lists "B-2"
        // first; the first character decides before the part after "-" is compared.
        Arrays.sort(dates, Collections.reverseOrder());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(dates, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen key goes to DownloadExcel as params[0], where it is split on "-" into
                // year and month.
                new DownloadExcel().execute(dates[which]);
            }
        });
        builder.create().show();
    }

    private void refreshDepartments() {
        try {
            if (extra != null && extra.containsKey("title")) {
                (new GlobalAsyncTask(this, new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            // The response text "204" stands for no content and gives an empty
                            // list, so the header still appears with no bars under it.
                            if (!response.equals("204")) {
                                departments = new JSONArray(response);
                            } else {
                                departments = new JSONArray();
                            }
                            initHeader();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                }, "department/" + extra.getString("departmentId") + "/subs", "GET", "")).execute();
            } else {
                // The stored "departments" preference must hold a JSON array; anything else throws
                // and is only logged.
                departments = new JSONArray(utils.getPreferencesValue("departments"));
                initHeader();
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }


    /**
     * Builds the department bars first, then inflates the cluster card and appends it to the
     * header; an exception at any step leaves the card out.
     */
    private void initHeader() {
        try {
            initResult("");
            LinearLayout header = findViewById(R.id.header);
            LinearLayout resultView = (LinearLayout) getLayoutInflater().inflate(R.layout.cluster_result, null);

            ((TextView) resultView.findViewById(R.id.clusterName)).setText(clusterObj.getString("name"));
            ((TextView) resultView.findViewById(R.id.clusterPoint)).setText(lastReport.optString("g_point"));
            resultView.findViewById(R.id.clusterHr).setBackgroundColor(getResources().getColor(R.color.dark_blue));

            TextView icon = resultView.findViewById(R.id.changeIcon);
            icon.setText(lastReport.optString("icon"));
            // "color" holds a color resource id that is resolved with getColor.
            icon.setTextColor(getResources().getColor(lastReport.optInt("color")));

            ((TextView) resultView.findViewById(R.id.changePoint)).setText(lastReport.optString("c_point"));
            final TextView benchmark = resultView.findViewById(R.id.companyPoint);
            // optInt gives 0 for a missing benchmark, so both a missing and a non-positive
            // benchmark show "-".
            if (clusterObj.optInt("benchmark") > 0) {
                benchmark.setText(clusterObj.optString("benchmark"));
            } else {
                benchmark.setText("-");
            }

            final TextView customIcon = resultView.findViewById(R.id.customIcon);
            customIcon.setText(getString(R.string.fa_question_circle));
            utils.initFontAwesomeIcon(customIcon);
            customIcon.setVisibility(View.VISIBLE);
            customIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("type", "department");
                        utils.openInfoActivity(R.color.colorPrimary, R.layout.info_cluster, data);
                    } catch (Exception e) {
                    }
                }
            });

            header.addView(resultView);
        } catch (Exception e) {
        }
    }


    public void searchIcon(Boolean filled) {
        search.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears resultLayout and adds one bar per department in departments that has a report for
     * clusterId; any exception stops the loop and leaves the bars added so far.
     */
    private void initResult(final String resultStatus) {
        try {
            resultLayout.removeAllViews();
            for (int i = 0; i < departments.length(); i++) {
                final JSONObject department = (JSONObject) departments.get(i);
                // A department is shown only when report has an entry for its id, that entry is an
                // object rather than a JSON array, and the object holds clusterId. An id mapped to
                // an array is skipped.
                if (report.has(department.getString("id")) && (!(report.get(department.getString("id")) instanceof JSONArray)) && (report.optJSONObject(department.getString("id"))).has(clusterId)) {
                    JSONObject departmentReport = report.getJSONObject(department.getString("id")).getJSONObject(clusterId);
                    // This local lastReport shadows the field and belongs to the department of
                    // this row.
                    JSONObject lastReport = utils.getLastReport(departmentReport, "d");

                    LinearLayout resultView = (LinearLayout) getLayoutInflater().inflate(R.layout.blue_bar_result, null);
                    resultView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DepartmentActivity.this, SubReportActivity.class);
                            // NEW_TASK is required because the intent is started from the
                            // application context rather than from this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("departmentId", department.optString("id"));
                            intent.putExtra("title", department.optString("name"));
                            intent.putExtra("type", "d");
                            getApplicationContext().startActivity(intent);
                        }
                    });

                    String titleString = department.optString("name");
                    // The star marks sub-departments when the opened department is the user's own.
                    // With extra departmentId "5" and preference department_id "5", a row whose
                    // department_id is "7" reads "*Name", while a row with "5" keeps its plain
                    // name.
                    if (extra.getString("departmentId", "0").equals(utils.getPreferencesValue("department_id"))) {
                        if (!department.optString("department_id").equals(utils.getPreferencesValue("department_id"))) {
                            titleString = "*" + titleString;
                        }
                    }
                    ((TextView) resultView.findViewById(R.id.name)).setText(titleString);
                    ((TextView) resultView.findViewById(R.id.point)).setText(lastReport.optString("g_point"));
                    ((TextView) resultView.findViewById(R.id.changePoint)).setText(lastReport.optString("c_point"));
                    TextView icon = resultView.findViewById(R.id.changeIcon);
                    icon.setText(lastReport.optString("icon"));
                    icon.setTextColor(getResources().getColor(lastReport.optInt("color")));


                    LinearLayout percentageBar = resultView.findViewById(R.id.percentage);
                    final LinearLayout benchmarkingBar = resultView.findViewById(R.id.benchmarkingBar);
                    final View benchmarkingView = resultView.findViewById(R.id.benchmarkingView);

                    // Zero width plus weight g_point sizes the bar by g_point relative to the
                    // other weighted children of its parent row; the benchmark bar below is sized
                    // the same way from the cluster benchmark.
                    percentageBar.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, lastReport.optInt("g_point")));
                    if (clusterObj.optInt("benchmark") > 0) {
                        benchmarkingBar.setLayoutParams(new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, clusterObj.optInt("benchmark")));
                    } else {
                        benchmarkingView.setVisibility(View.INVISIBLE);
                    }
                    // In "sub" mode the department's dimension bars are added with status 0, so
                    // they land in resultLayout right after this bar.
                    if (resultStatus.equals("sub")) {
                        resultLayout.addView(resultView);
                        initSubResult(0, lastReport.optJSONObject("dimensions"),
                                lastReport.optJSONObject("s_dimensions"));
                    } else {
                        resultLayout.addView(resultView);
                    }
                }
            }
            if (resultLayout.getChildCount() > 0) {
                openSubResults.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.d("erorr", e.toString());
        }
    }


    /**
     * For each dimension key, pairs the overall entry with the matching s_dimensions entry,
     * computes display values through utils.getReportDiff, and adds a bar. Status 1 sends bars and
     * their questions to detailResultLayout; status 0 sends bars only to resultLayout.
     */
    private void initSubResult(int resultStatus, JSONObject subReportObj, JSONObject subReportSDimensionsObj) {
        try {
            if (resultStatus == 1 && detailResultLayout.getChildCount() > 0)
                return;

            Iterator<?> keys = subReportObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject gReport = subReportObj.optJSONObject(key);
                // A dimension with no s_dimensions entry gets an empty object, so its "g" reads as
                // 0 in the diff.
                JSONObject sReport = subReportSDimensionsObj.optJSONObject(key);
                if (sReport == null) {
                    sReport = new JSONObject();
                }
                // gsReport supplies the g_point, c_point, icon and color shown in this row.
                JSONObject gsReport = utils.getReportDiff(new JSONObject(), gReport.optInt("g"), sReport.optInt("g"), "d");

                LinearLayout resultView = (LinearLayout) getLayoutInflater().inflate(R.layout.black_sub_bar_result, null);

                JSONObject dimension = utils.getClientObject(key, "d");
                ((TextView) resultView.findViewById(R.id.name)).setText(dimension.optString("name"));
                ((TextView) resultView.findViewById(R.id.point)).setText(gsReport.optString("g_point"));
                ((TextView) resultView.findViewById(R.id.changePoint)).setText(gsReport.optString("c_point"));
                TextView icon = resultView.findViewById(R.id.changeIcon);
                icon.setText(gsReport.optString("icon"));
                icon.setTextColor(getResources().getColor(gsReport.optInt("color")));


                LinearLayout percentageBar = resultView.findViewById(R.id.percentage);
                final LinearLayout benchmarkingBar = resultView.findViewById(R.id.benchmarkingBar);
                final View benchmarkingView = resultView.findViewById(R.id.benchmarkingView);

                percentageBar.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, gsReport.optInt("g_point")));
                if (dimension.optInt("benchmark") > 0) {

                    benchmarkingBar.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, dimension.optInt("benchmark")));
                    final TextView benchmarkLabel = resultView.findViewById(R.id.benchmarkLabel);
                    benchmarkLabel.setText(dimension.optString("benchmark"));
                    // Returning true on ACTION_DOWN keeps the row receiving the matching
                    // ACTION_UP, so the benchmark label is visible only while the finger is down.
                    resultView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    benchmarkLabel.setVisibility(View.VISIBLE);
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    benchmarkLabel.setVisibility(View.GONE);
                                    return true;
                            }
                            return false;
                        }
                    });
                } else {
                    benchmarkingView.setVisibility(View.INVISIBLE);
                }

                // On the detail page the question rows follow their dimension bar directly, giving
                // a bar and then its questions for each dimension.
                if (resultStatus == 1) {
                    detailResultLayout.addView(resultView);
                    JSONObject gsQuestions = gReport.optJSONObject("questions");
                    JSONObject gsSubQuestions = sReport.optJSONObject("questions");
                    initQuestionResult(gsQuestions, gsSubQuestions);
                } else {
                    resultLayout.addView(resultView);
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds one row per question key to detailResultLayout, comparing each with the matching entry
     * in subQuestions.
     */
    private void initQuestionResult(JSONObject questions, JSONObject subQuestions) {
        try {
            LinearLayout resultView = null;
            int count = questions.length();
            boolean isOneQuestion = false;
            JSONObject subReport;
            // When a dimension has exactly one question, the rows for that dimension show only the
            // question name, with point, change and icon hidden.
            if (count == 1) {
                isOneQuestion = true;
            }
            Iterator<?> keys = questions.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject gReport = questions.optJSONObject(key);

                // subQuestions may be null and may lack the key; both cases fall back to an empty
                // object, so the compared "g" is 0.
                if (subQuestions == null) {
                    subReport = new JSONObject();
                } else {
                    subReport = subQuestions.optJSONObject(key);
                }
                if (subReport == null) {
                    subReport = new JSONObject();
                }
                JSONObject gsReport = utils.getReportDiff(new JSONObject(), gReport.optInt("g"), subReport.optInt("g"), "d");
                resultView = (LinearLayout) getLayoutInflater().inflate(R.layout.question_result, null);

                JSONObject question = utils.getClientObject(key, "q");
                ((TextView) resultView.findViewById(R.id.name)).setText(question.optString("name"));
                TextView point = resultView.findViewById(R.id.point);
                point.setText(gsReport.optString("g_point"));
                TextView cPoint = ((TextView) resultView.findViewById(R.id.changePoint));
                cPoint.setText(gsReport.optString("c_point"));
                TextView icon = resultView.findViewById(R.id.changeIcon);
                icon.setText(gsReport.optString("icon"));
                icon.setTextColor(getResources().getColor(gsReport.optInt("color")));

                if (isOneQuestion) {
                    point.setVisibility(View.GONE);
                    cPoint.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                }
                detailResultLayout.addView(resultView);
            }

        } catch (Exception e) {
        }
    }


    /**
     * Writes the spreadsheet into app-private storage under a fixed per-cluster name, replacing
     * any earlier copy, and then offers it to other apps.
     */
    private void saveFile(byte[] bytes) {
        try {
            File xlsxFile = new File(getFilesDir(), clusterObj.getString("name") + "FrequencyReport" + ".xlsx");
            OutputStream output = new FileOutputStream(xlsxFile);
            output.write(bytes);
            output.close();
            shareFile(xlsxFile);
        } catch (Exception e) {
            Log.d("notSaved", e.toString());
        }
    }

    private void saveFileToDownloads(byte[] bytes) {
        try {
            // The current time in milliseconds in the name keeps each public Downloads copy
            // separate instead of overwriting the last one.
            File xlsxFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), clusterObj.getString("name") + "FrequencyReport" + "_" + System.currentTimeMillis() + ".xlsx");
            OutputStream output = new FileOutputStream(xlsxFile);
            output.write(bytes);
            output.close();
        } catch (Exception e) {
            Log.d("notSaved", e.toString());
        }
    }


    private void shareFile(File file) {
        try {
            // The authority, package name plus ".provider", has to match a FileProvider declared
            // for the app, or getUriForFile throws and the share is only logged.
            Uri contentUri = FileProvider.getUriForFile(DepartmentActivity.this, getApplicationContext().getPackageName() + ".provider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, clusterObj.getString("name") + "FrequencyReport");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // This is the standard MIME type for .xlsx files.
            shareIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivity(Intent.createChooser(shareIntent, ""));
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }


    /**
     * Blocks the layout before the request and unblocks it in onPostExecute, so the layout is
     * released whether or not bytes arrive.
     */
    public class DownloadPdf extends AsyncTask<String, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            utils.blockLayout();
        }

        @Override
        protected byte[] doInBackground(String... params) {
            InputStream in = null;
            try {
                JSONObject body = new JSONObject();
                // The request body is {"id": departmentId}, sent with the stored access token as a
                // bearer token.
                body.put("id", extra.getString("departmentId", ""));

                URL url = new URL(utils.getApiUrl() + "report/department/pdf");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"));
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(body.toString());
                outputStreamWriter.flush();
                urlConnection.connect();

                // Any status other than 200 leaves in null and returns null, so onPostExecute
                // opens nothing.
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }

                if (in == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            try {
                // The whole response body is read into memory as one array.
                return IOUtils.toByteArray(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            utils.unblockLayout();
            if (result != null) {
                Intent intent = new Intent(DepartmentActivity.this, PdfActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", "Intsases-Rapor.pdf");
                // The PDF reaches PdfActivity in the app file of that name, not in the extras,
                // which cannot carry a PDF of about a megabyte or more.
                if (!utils.saveFile(intent.getStringExtra("name"), result)) return;
                getApplicationContext().startActivity(intent);
            }
        }
    }


    /**
     * Fetches the frequency spreadsheet of one month for this department, then saves it in two
     * places.
     */
    public class DownloadExcel extends AsyncTask<String, Void, byte[]> {
        @Override
        protected void onPreExecute() {
            utils.blockLayout();

        }

        @Override
        protected byte[] doInBackground(String... params) {
            InputStream in = null;
            try {
                // The key "X-Y" gives year "X" and month "Y"; a key without "-" throws on dates[1]
                // and returns null.
                String[] dates = params[0].split("-");
                JSONObject body = new JSONObject();
                body.put("year", dates[0]);
                body.put("month", dates[1]);

                URL url = new URL(utils.getApiUrl() + "department/" + extra.getString("departmentId", "") + "/frequency/report");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"));
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(body.toString());
                outputStreamWriter.flush();
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    // A non-200 reply shows the error alert and, as in is still null, returns
                    // null.
                    utils.alert("", getString(R.string.error));
                }

                if (in == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            try {
                return IOUtils.toByteArray(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            utils.unblockLayout();
            if (result != null) {
                // The private copy is the one offered through the share sheet; the Downloads copy
                // stays on the device.
                saveFile(result);
                saveFileToDownloads(result);
            }
        }
    }


    /**
     * Two fixed pages; getItem returns null for any position other than 0 or 1, and getCount keeps
     * the pager from asking for those.
     */
    public static class CustomViewPagerAdapter extends FragmentPagerAdapter {

        private static int NUM_ITEMS = 2;

        public CustomViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new General();
                    break;
                case 1:
                    fragment = new Detail();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the tabs tied by setupWithViewPager without text, so they show
            // only as the page indicator.
            return "";
        }
    }
}
