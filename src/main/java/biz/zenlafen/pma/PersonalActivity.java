/*
 * Shows one cluster's personal report: a coloured header for a selected key, a list of dimension
 * rows each followed by its question rows, and a ViewPager of fragment pages above a dot tab
 * strip. onCreate sets up the action bar, then initLayout runs handleReport, which builds
 * reportObj from the cluster's report JSON and draws the "g" header before the pager is wired.
 * Settled page changes go through pageSelection, which picks a colour and key per page and redraws
 * the header and the result list through initHeader and initResult. The pdf icon starts
 * DownloadPdf, and initLineChart draws a chart from clusterReport, so it needs handleReport to
 * have filled that field first.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.personal.Customer;
import biz.zenlafen.pma.fragments.personal.General;
import biz.zenlafen.pma.fragments.personal.Manager;
import biz.zenlafen.pma.fragments.personal.Other;
import biz.zenlafen.pma.fragments.personal.Peer;
import biz.zenlafen.pma.fragments.personal.Self;
import biz.zenlafen.pma.fragments.personal.Sub;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PersonalActivity extends AppCompatActivity {

    Utils utils;
    LinearLayout header;
    LinearLayout resultLayout;
    /**
     * Key of this cluster inside the report's "p" object; it is also the id passed to
     * utils.getClientObject with "c".
     */
    String clusterId;
    /**
     * Stays true until a page other than the first has been selected once. Until then, settled
     * scroll events do not redraw the header, so the "g" header drawn by handleReport is kept.
     */
    boolean firstOpen = true;
    /**
     * Page count, 7 by default or 6 without the "is_power_employee" preference. Both the adapter
     * and pageSelection branch on it, so the two page tables stay in step.
     */
    Integer itemCounts = 7;

    public JSONObject report;
    /**
     * One entry per key ("g", "s", "m", "d", "p", "o"), each the result of utils.getLastReport on
     * that key of clusterReport; initHeader reads from it.
     */
    public JSONObject reportObj;
    /**
     * Report object for this cluster, holding one object per key; handleReport reduces each to a
     * last report and initLineChart charts the whole object for a key.
     */
    public JSONObject clusterReport;
    /**
     * Client object of the cluster; initHeader reads its "name" and "benchmark".
     */
    JSONObject clusterObj;
    ViewPager viewPager;
    /**
     * Intent extras; onCreate allows them to be null, while later reads such as clusterId, userId
     * and "title" call it directly.
     */
    Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal);

        utils = new Utils(this);

        extra = getIntent().getExtras();

        // A "title" extra gives a visible action bar; the same check picks the report source in
        // handleReport and the "s" label in initHeader.
        if(extra != null && extra.containsKey("title")){
            utils.addDefaultActionBar(getSupportActionBar(),extra.getString("title"), R.color.colorPrimary);
        }else{
            getSupportActionBar().hide();
        }

        initLayout();
    }

    private void initLayout(){
        header = (LinearLayout) findViewById(R.id.header);
        resultLayout = (LinearLayout) findViewById(R.id.resultLayout);

        // Runs before the pager is set up, so reportObj and the first "g" header are in place
        // before any page callback can call pageSelection.
        handleReport();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // Passing true lets the tab strip refresh itself whenever the pager's adapter changes.
        tabLayout.setupWithViewPager(viewPager, true);

        // Without this preference one page is dropped: the adapter leaves out Sub and
        // pageSelection uses its 6-page table, shifting pages 3 to 5 down by one.
        if(!utils.getPreferencesBoolValue("is_power_employee")){
            itemCounts = 6;
        }

        viewPager.setAdapter(new CustomViewPagerAdapter(getSupportFragmentManager(), itemCounts));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the page has settled
                if(positionOffset == 0 && !firstOpen){
                    // For example, settling on page 2 calls pageSelection(2), which redraws the
                    // header and the list for key "m" in dark blue.
                    pageSelection(position);
                }
            }
            @Override
            public void onPageSelected(int position) {
                // Selecting any page but the first ends the first-open state.
                if(position != 0){
                    firstOpen = false;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TextView close = (TextView) findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView pdf = (TextView) findViewById(R.id.pdf);
        utils.initFontAwesomeIcon(pdf);
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadPdf().execute();
            }
        });
    }

    /**
     * Maps a page index to a colour resource and a report key, then redraws through initHeader.
     * Pages 0 and 1 both show "g". The table depends on itemCounts: position 3 gives orange "d"
     * with 7 pages but green "p" with 6. Indexes outside the table change nothing.
     */
    public void pageSelection(int position){
        Integer generalColor = R.color.dark_green;
        Integer sColor = R.color.dark_orange;
        Integer mColor = R.color.dark_blue;
        Integer dColor = R.color.orange;
        Integer cColor = R.color.turquoise;
        Integer pColor = R.color.green;

        // Must match the branch in CustomViewPagerAdapter.getItem so each page's header fits its
        // fragment.
        if(itemCounts == 7){
            switch (position) {
                case 0:
                    initHeader(generalColor, "g");
                    break;
                case 1:
                    initHeader(generalColor, "g");
                    break;
                case 2:
                    initHeader(mColor, "m");
                    break;
                case 3:
                    initHeader(dColor, "d");
                    break;
                case 4:
                    initHeader(pColor, "p");
                    break;
                case 5:
                    initHeader(cColor, "o");
                    break;
                case 6:
                    initHeader(sColor, "s");
                    break;
                default:
                    break;
            }
        }else{
            switch (position) {
                case 0:
                    initHeader(generalColor, "g");
                    break;
                case 1:
                    initHeader(generalColor, "g");
                    break;
                case 2:
                    initHeader(mColor, "m");
                    break;
                case 3:
                    initHeader(pColor, "p");
                    break;
                case 4:
                    initHeader(cColor, "o");
                    break;
                case 5:
                    initHeader(sColor, "s");
                    break;
                default:
                    break;
            }
        }
    }

    private void handleReport(){
        try{
            // With no "clusterId" extra the key is "", which is then looked up in the report like
            // any other key.
            clusterId = extra.getString("clusterId", "");

            clusterObj = utils.getClientObject(clusterId, "c");

            // With a title the report JSON comes from the "result" extra; otherwise it comes from
            // the stored "report" preference. Both paths read the "p" object and then this
            // cluster's entry.
            if(extra != null && extra.containsKey("title")) {
                clusterReport = new JSONObject(extra.getString("result",""))
                        .getJSONObject("p").getJSONObject(clusterId);
            }else{
                clusterReport = new JSONObject(utils.getPreferencesValue("report"))
                        .getJSONObject("p").getJSONObject(clusterId);
            }

            // optJSONObject yields null for a missing key, and that null goes to getLastReport as
            // it is.
            reportObj = new JSONObject();
            reportObj.put("g", utils.getLastReport(clusterReport.optJSONObject("g"),"p"));
            reportObj.put("s", utils.getLastReport(clusterReport.optJSONObject("s"), "p"));
            reportObj.put("m", utils.getLastReport(clusterReport.optJSONObject("m"),"p"));
            reportObj.put("d", utils.getLastReport(clusterReport.optJSONObject("d"),"p"));
            reportObj.put("p", utils.getLastReport(clusterReport.optJSONObject("p"),"p"));
            reportObj.put("o", utils.getLastReport(clusterReport.optJSONObject("o"),"p"));
        }catch (Exception e){
        }
        // Runs whether or not the try above completed, so the header is always attempted with key
        // "g" in dark green.
        initHeader(R.color.dark_green, "g");
    }

    /**
     * Rebuilds the result list for key, then inflates a fresh cluster_result view, colours its
     * parts with one colour, fills the name, points and benchmark, and swaps it into header. Any
     * exception drops the rest of the drawing and leaves the previous header in place.
     */
    public void initHeader(Integer color, String key){
        try{
            JSONObject result = reportObj.optJSONObject(key);

            // Runs first, so the result list below is rebuilt for the same key before the header
            // is drawn.
            initResult(result);

            // color is a resource id; getColor turns it into the actual colour value used by every
            // part below.
            Integer backgroundColor = getResources().getColor(color);
            LinearLayout clusterResult = (LinearLayout)getLayoutInflater().inflate(R.layout.cluster_result, null);

            RelativeLayout clusterLayout = (RelativeLayout) clusterResult.findViewById(R.id.clusterLayout);
            clusterLayout.setBackgroundColor(backgroundColor);

            TextView clusterName = (TextView) clusterResult.findViewById(R.id.clusterName);
            clusterName.setText(clusterObj.optString("name"));
            TextView clusterPoint = (TextView) clusterResult.findViewById(R.id.clusterPoint);
            View clusterHr = clusterResult.findViewById(R.id.clusterHr);
            clusterHr.setBackgroundColor(backgroundColor);
            TextView changeIcon = (TextView) clusterResult.findViewById(R.id.changeIcon);
            TextView changeText = (TextView) clusterResult.findViewById(R.id.changeText);
            changeText.setTextColor(backgroundColor);
            TextView changePoint = (TextView) clusterResult.findViewById(R.id.changePoint);
            changePoint.setTextColor(backgroundColor);
            View changeHr = clusterResult.findViewById(R.id.changeHr);
            changeHr.setBackgroundColor(backgroundColor);
            View separatorLayout = clusterResult.findViewById(R.id.separatorLayout);
            separatorLayout.setBackgroundColor(backgroundColor);
            View separatorHr = clusterResult.findViewById(R.id.separatorHr);
            separatorHr.setBackgroundColor(backgroundColor);
            TextView companyPoint = (TextView) clusterResult.findViewById(R.id.companyPoint);
            companyPoint.setTextColor(backgroundColor);

            // optInt gives 0 for a missing or non-numeric benchmark, so only a positive benchmark
            // is shown and anything else shows "-".
            if(clusterObj.optInt("benchmark") > 0){
                companyPoint.setText(clusterObj.optString("benchmark"));
            }else{
                companyPoint.setText("-");
            }

            TextView companyText = (TextView) clusterResult.findViewById(R.id.companyText);
            companyText.setTextColor(backgroundColor);
            View companyHr = clusterResult.findViewById(R.id.companyHr);
            companyHr.setBackgroundColor(backgroundColor);

            // Points, change and icon are filled only when the diff has "g_point"; otherwise the
            // layout's own text stays.
            if(result.has("g_point")){
                clusterPoint.setText(result.optString("g_point"));
                changePoint.setText(result.optString("c_point"));
                changeIcon.setText(result.optString("icon"));
                // The diff's "color" field holds a colour resource id, resolved here to a value.
                changeIcon.setTextColor(getResources().getColor(result.optInt("color")));
            }

            // Only the "g" header shows the company benchmark; the other keys hide it and show a
            // bold label in its place.
            if(!key.equals("g")){
                companyPoint.setVisibility(View.GONE);
                companyText.setTypeface(companyText.getTypeface(), Typeface.BOLD);

                // The "s" key shows the "itself" string only when a title was passed; otherwise it
                // uses the label Utils gives for the key.
                if(key.equals("s") && extra.containsKey("title")){
                    companyText.setText(getString(R.string.itself));
                }else{
                    companyText.setText(utils.getLabelFromKey(key));
                }
            }

            TextView customIcon = (TextView) clusterResult.findViewById(R.id.customIcon);
            customIcon.setText(getString(R.string.fa_question_circle));
            utils.initFontAwesomeIcon(customIcon);
            customIcon.setVisibility(View.VISIBLE);

            // The question icon opens the info screen with the info_cluster layout and type
            // "personal".
            customIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        JSONObject data = new JSONObject();
                        data.put("type", "personal");
                        utils.openInfoActivity(R.color.colorPrimary, R.layout.info_cluster, data);
                    }catch (Exception e){
                    }
                }
            });

            // Clearing first keeps exactly one header view inside the header container.
            header.removeAllViews();
            header.addView(clusterResult);
        }catch (Exception e){
        }
    }

    /**
     * Clears resultLayout, then for each key of result's "dimensions" compares its "g" value with
     * the same key in "s_dimensions" via utils.getReportDiff. It adds a bar row for the dimension
     * and then that dimension's question rows through initQuestionResult. Rows appear in the JSON
     * iteration order of the keys.
     */
    public void initResult(JSONObject result){
        try {

            resultLayout.removeAllViews();

            JSONObject resultDimensions = result.optJSONObject("dimensions");
            JSONObject sDimResultDimensions = result.optJSONObject("s_dimensions");

            Iterator<String> dimensionKeys = resultDimensions.keys();
            while(dimensionKeys.hasNext()) {
                String dimKey = dimensionKeys.next();
                JSONObject dimResultFromTable = resultDimensions.optJSONObject(dimKey);
                JSONObject sDimResultFromTable = sDimResultDimensions.optJSONObject(dimKey);

                // A dimension missing from "s_dimensions" is compared against an empty object,
                // whose optInt("g") is 0.
                if(sDimResultFromTable == null){
                    sDimResultFromTable = new JSONObject();
                }

                JSONObject dimensionResult = utils.getReportDiff(new JSONObject(), dimResultFromTable.optInt("g"), sDimResultFromTable.optInt("g"),"p");

                LinearLayout personalResult = (LinearLayout)getLayoutInflater().inflate(R.layout.black_sub_bar_result, null);
                JSONObject dimension = utils.getClientObject(dimKey, "d");
                TextView name = (TextView) personalResult.findViewById(R.id.name);
                name.setText(dimension.optString("name"));

                TextView point = (TextView) personalResult.findViewById(R.id.point);
                point.setText(dimensionResult.optString("g_point"));

                TextView changePoint = (TextView) personalResult.findViewById(R.id.changePoint);
                changePoint.setText(dimensionResult.optString("c_point"));
                TextView changeIcon = (TextView) personalResult.findViewById(R.id.changeIcon);
                changeIcon.setText(dimensionResult.optString("icon"));
                changeIcon.setTextColor(getResources().getColor(dimensionResult.optInt("color")));

                LinearLayout percentage = (LinearLayout) personalResult.findViewById(R.id.percentage);
                LinearLayout benchmarkingBar = (LinearLayout) personalResult.findViewById(R.id.benchmarkingBar);
                View benchmarkingView = personalResult.findViewById(R.id.benchmarkingView);

                // Width 0 with weight g_point makes the bar's share follow the score; a g_point of
                // 72 gives weight 72.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, dimensionResult.optInt("g_point"));
                percentage.setLayoutParams(layoutParams);

                if(dimension.optInt("benchmark") > 0){
                    // The benchmark bar is sized the same way, with the dimension's benchmark as
                    // its weight.
                    LinearLayout.LayoutParams benchmarkingLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, dimension.optInt("benchmark"));
                    benchmarkingBar.setLayoutParams(benchmarkingLayoutParams);

                    final TextView benchmarkLabel = (TextView) personalResult.findViewById(R.id.benchmarkLabel);
                    benchmarkLabel.setText(dimension.optString("benchmark"));

                    // Show the benchmark value only while the row is pressed
                    personalResult.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()){
                                // Returning true on ACTION_DOWN makes the row receive the later
                                // ACTION_UP that hides the label again.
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
                }else{
                    // INVISIBLE rather than GONE keeps the benchmark area's space, so rows without
                    // a benchmark stay aligned.
                    benchmarkingView.setVisibility(View.INVISIBLE);
                }

                // Added before initQuestionResult runs, so each dimension's questions appear
                // directly under its bar.
                resultLayout.addView(personalResult);

                JSONObject questionsObj = dimResultFromTable.optJSONObject("questions");
                JSONObject sQuestionsObj = sDimResultFromTable.optJSONObject("questions");

                initQuestionResult(questionsObj, sQuestionsObj);
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * Adds one question_result row per key of questionsObj to resultLayout, comparing each value
     * with the same key in sQuestionsObj through utils.getReportDiff.
     */
    private void initQuestionResult(JSONObject questionsObj, JSONObject sQuestionsObj){
        try {
            // With only one question its numbers would duplicate the dimension row above, so the
            // point columns are hidden.
            Boolean hideGroupResultColumn = questionsObj.length() == 1 ? true : false;

            Iterator<String> questionKeys = questionsObj.keys();

            while(questionKeys.hasNext()) {
                String qKey = questionKeys.next();

                // A value may be a plain number or an object holding "g"; the plain form is read
                // here and the object form below.
                int gValue = questionsObj.optInt(qKey);
                int sGValue = sQuestionsObj != null ? sQuestionsObj.optInt(qKey) : 0;

                if(questionsObj.get(qKey) instanceof JSONObject){
                    JSONObject questionObj = questionsObj.optJSONObject(qKey);
                    // A question missing from the s side gives a null sQuestionObj, so sGValue
                    // falls back to 0.
                    JSONObject sQuestionObj = sQuestionsObj == null ? new JSONObject() : sQuestionsObj.optJSONObject(qKey);

                    gValue = questionObj.optInt("g");
                    sGValue = sQuestionObj != null ? sQuestionObj.optInt("g") : 0;
                }

                JSONObject result = utils.getReportDiff(new JSONObject(), gValue, sGValue,"p");

                LinearLayout questionResult = (LinearLayout)getLayoutInflater().inflate(R.layout.question_result, null);
                JSONObject question = utils.getClientObject(qKey, "q");
                TextView name = (TextView) questionResult.findViewById(R.id.name);
                name.setText(question.optString("name"));
                TextView point = (TextView) questionResult.findViewById(R.id.point);
                TextView changePoint = (TextView) questionResult.findViewById(R.id.changePoint);
                TextView changeIcon = (TextView) questionResult.findViewById(R.id.changeIcon);

                // Points appear only for a positive g_point; a score of 0 leaves the columns
                // empty.
                if(result.has("g_point") && result.optInt("g_point") > 0){
                    point.setText(result.optString("g_point"));
                    changePoint.setText(result.optString("c_point"));

                    changeIcon.setText(result.optString("icon"));
                    changeIcon.setTextColor(getResources().getColor(result.optInt("color")));
                }

                if(hideGroupResultColumn){
                    point.setVisibility(View.GONE);
                    changePoint.setVisibility(View.GONE);
                    changeIcon.setVisibility(View.GONE);
                }

                resultLayout.addView(questionResult);
            }
        } catch (Exception e) {
            Log.d("error11", e.toString());
        }
    }

    /**
     * Creates the fragment for each page position. The count comes from the constructor and also
     * chooses between the 7-page table and the 6-page table, which has no Sub.
     */
    public static class CustomViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Static, so the count given to the most recently constructed adapter is what every
         * instance reports.
         */
        private static int NUM_ITEMS = 7;

        public CustomViewPagerAdapter(FragmentManager fragmentManager, Integer itemCount) {
            super(fragmentManager);
            NUM_ITEMS = itemCount;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {

            // The 6-page table leaves out Sub, and Peer, Customer and Self move to positions 3 to
            // 5.
            if(NUM_ITEMS == 7){
                switch (position) {
                    case 0:
                        return new General();
                    case 1:
                        return new Other();
                    case 2:
                        return new Manager();
                    case 3:
                        return new Sub();
                    case 4: // Peers
                        return new Peer();
                    case 5: // Customers
                        return new Customer();
                    case 6:
                        return new Self();
                    default:
                        return null;
                }
            }else{
                switch (position) {
                    case 0:
                        return new General();
                    case 1:
                        return new Other();
                    case 2:
                        return new Manager();
                    case 3: // Peers
                        return new Peer();
                    case 4: // Customers
                        return new Customer();
                    case 5:
                        return new Self();
                    default:
                        return null;
                }
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles keep the tab strip as bare dots.
            return "";
        }

    }

    /**
     * Blocks the layout, POSTs {"id": userId} as JSON with the stored bearer token to
     * "report/user/pdf", and reads the body only on HTTP 200. Any other status or error gives
     * null. On completion it unblocks the layout and, with bytes, saves them and opens
     * PdfActivity.
     */
    public class DownloadPdf extends AsyncTask<String, Void, byte[]> {

        @Override
        protected void onPreExecute() {
            utils.blockLayout();
        }

        @Override
        protected byte[] doInBackground(String... args) {


            try {
                JSONObject body = new JSONObject();

                // A missing "userId" extra sends an empty id.
                body.put("id", extra.getString("userId",""));

                BufferedInputStream in;
                URL url = new URL(utils.getApiUrl() + "report/user/pdf");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"));

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

                writer.write(body.toString());
                // Flushing pushes the JSON body out before the response code is read.
                writer.flush();

                conn.connect();

                if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(conn.getInputStream());
                }else{
                    in = null;
                }

                if (in == null) return null;

                try {
                    // Reads the stream to its end; a read error falls through to the final null
                    // return.
                    return IOUtils.toByteArray(in);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

            } catch (Exception e) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(byte[] byteArray) {
            utils.unblockLayout();

            if(byteArray != null) {

                Intent intent = new Intent(PersonalActivity.this, PdfActivity.class);
                // The activity is started from the application context below, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", "Intsases-Rapor.pdf");
                // The PDF reaches PdfActivity in the app file of that name, not in the extras,
                // which cannot carry a PDF of about a megabyte or more.
                if (!utils.saveFile(intent.getStringExtra("name"), byteArray)) return;
                getApplicationContext().startActivity(intent);

            }
        }
    }

    /**
     * Charts clusterReport's object for key: utils.getLineChartData turns it into labels and
     * entries, and a single dataset in color is drawn. With no entries the chart is hidden and
     * view is shown instead. Exceptions, such as clusterReport still being null, leave both views
     * as they were.
     */
    public void initLineChart(LineChart chart, View view, Integer color, String key){
        try{

            JSONObject reportsByDate = clusterReport.optJSONObject(key);
            Object[] output = utils.getLineChartData(reportsByDate);

            // getLineChartData returns the x-axis labels at index 0 and the entries at index 1.
            ArrayList labels = (ArrayList) output[0];
            ArrayList entries = (ArrayList) output[1];

            if(entries.size() > 0){
                List<ILineDataSet> dataSets = new ArrayList<>();
                ILineDataSet dataSet = utils.getLineDataSet(entries, color);
                dataSets.add(dataSet);
                utils.initLineChart(chart, dataSets, labels);
            }else{
                view.setVisibility(View.VISIBLE);
                chart.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }
    }
}
