/*
 * Shows the result report of one feedback, whose id, title, date and names arrive as intent
 * extras. onCreate sets up the action bar and the layout, then requests "feedback/<id>/v2/reports"
 * through GlobalAsyncTask. The JSON reply is parsed into reportResult and routed to one of four
 * renderers (360, custom questions, meeting, corporate), each of which inflates rows into
 * resultLayout. The 360 path first aggregates scores per dimension and per evaluator group, then
 * draws coloured bars through addTeamBar360. For custom question reports the action bar's right
 * icon is shown and starts DownloadReport, which fetches the Excel endpoint, saves the bytes and
 * opens PdfActivity.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views found in initLayout and the parsed reply are kept in fields so that the async callback and
 * the render methods, which all run after onCreate, can reach them.
 */
public class FeedbackReportActivity extends AppCompatActivity {
    Utils utils;
    /**
     * Intent extras read throughout: "title", "date", "evaluatedPersonName", "id", "trainingName"
     * and "meetingName". Every read passes a default except one getString in initLayout, which
     * runs only after containsKey has passed.
     */
    Bundle extra;
    /**
     * Set by handleReportResult before any renderer runs; every renderer reads its "report" and
     * "cluster_id" from here.
     */
    JSONObject reportResult;
    TextView title;
    TextView clusterName;
    TextView clusterPoint;
    TextView statistic;
    TextView date;
    /**
     * leftIcon and rightIcon live in the custom action bar view, not the content layout. Both
     * start hidden, and only the custom question branch of handleReportResult shows the right one,
     * as the download button.
     */
    TextView leftIcon;
    TextView rightIcon;
    LinearLayout resultLayout;
    LinearLayout header;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_report);
        utils = new Utils(this);
        extra = getIntent().getExtras();
        initCustomActionBar();
        initLayout();
    }

    /**
     * Replaces the default title with an inflated custom view painted in the primary colour;
     * elevation 0 and the same background colour make the bar match the content below it.
     */
    private void initCustomActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.custom_action_bar2, null);
        layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A local that shadows the title field; it sets only the action bar's text, from the
        // "title" extra, and is empty when that extra is absent.
        TextView title = (TextView)layout.findViewById(R.id.title);
        title.setText(extra.getString("title", ""));

        leftIcon = (TextView)layout.findViewById(R.id.leftIcon);
        leftIcon.setVisibility(View.GONE);
        rightIcon = (TextView)layout.findViewById(R.id.rightIcon);
        rightIcon.setText(getString(R.string.fa_file_excel));
        utils.initFontAwesomeIcon(rightIcon);
        // Stays hidden until handleReportResult finds a custom question report.
        rightIcon.setVisibility(View.GONE);

        bar.setElevation(0);
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        bar.setCustomView(layout);
        bar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Looks up the content views and fills the static header texts, then calls getFeedbackReport
     * last, so every field a renderer uses is set before the reply can arrive.
     */
    private void initLayout(){
        title = (TextView)findViewById(R.id.title);
        clusterName = (TextView)findViewById(R.id.clusterName);
        clusterPoint = (TextView)findViewById(R.id.clusterPoint);
        statistic = (TextView)findViewById(R.id.statistic);
        date = (TextView)findViewById(R.id.date);
        date.setText(extra.getString("date", "-"));
        header = (LinearLayout)findViewById(R.id.header);
        resultLayout = (LinearLayout)findViewById(R.id.resultLayout);



        // The person line is shown only when the extra exists and is non-empty; the same non-empty
        // test later selects the 360 report.
        if(extra.containsKey("evaluatedPersonName") && !extra.getString("evaluatedPersonName", "").equals(""))
            title.setText(extra.getString("evaluatedPersonName"));
        else
            title.setVisibility(View.GONE);

        TextView closeButton = (TextView)findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getFeedbackReport();
    }

    /**
     * The screen is blocked until the request ends, and it is unblocked whichever callback fires.
     * The id defaults to 0 when the extra is missing, which gives the path
     * "feedback/0/v2/reports".
     */
    private void getFeedbackReport(){
        utils.blockLayout();
        new GlobalAsyncTask(this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();
                // A reply of exactly "404" leaves the layout empty; anything else goes on to be
                // parsed.
                if(result.equals("404")) return;
                handleReportResult(result);
            }
            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        }, "feedback/" + String.valueOf(extra.getInt("id", 0)) + "/v2/reports", "GET", "")
                .execute();
    }

    // Picks the report kind: 360, custom questions, meeting or corporate
    private void handleReportResult(String result){
        // Dispatch order: a non-empty cluster_id with a person name gives the 360 report, while a
        // non-empty cluster_id without a name reaches the last branch and gives the corporate
        // report. An empty cluster_id gives the custom question report when "questions" has
        // entries and the meeting report when it has none. Exceptions are caught here and nothing
        // is drawn.
        try{
            reportResult = new JSONObject(result);
            if(!reportResult.optString("cluster_id").equals("") && !extra.getString("evaluatedPersonName", "").equals(""))
                handleReport360();
            else if(reportResult.optString("cluster_id").equals("") && reportResult.optJSONArray("questions").length() > 0){
                // INVISIBLE keeps the left icon's space in the bar, while the right icon becomes
                // the Excel download button.
                leftIcon.setVisibility(View.INVISIBLE);
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DownloadReport().execute();
                    }
                });
                handleCustomQuestionReport();
            }
            else if(reportResult.optString("cluster_id").equals("") && reportResult.optJSONArray("questions").length() == 0)
                handleMeetingReport();
            else if(!reportResult.optString("cluster_id").equals(""))
                handleCorporateReport();
        }catch (Exception e){ }
    }

    /**
     * Draws each question with one row per option. The report's "s" holds the "a" and "t" counts,
     * and "p" maps a question id to an object that maps each option's point value to its count.
     */
    private void handleCustomQuestionReport(){
        try {
            // Question and option texts are objects keyed by language code; they are read with the
            // "language" preference.
            String language = utils.getPreferencesValue("language");
            header.setVisibility(View.GONE);
            JSONObject report = reportResult.getJSONObject("report");
            JSONObject statisticObject = report.getJSONObject("s");
            // The integer division runs before Math.round, so the percentage is truncated: a=2 and
            // t=3 give 200/3=66, so the text is "66% (2/3)". When t is 0 the text is "0% (a/0)".
            String s = (statisticObject.optInt("t") > 0 ? Math.round((statisticObject.optInt("a") * 100) / statisticObject.optInt("t")) : 0) + "% (" + statisticObject.optInt("a") + "/" + statisticObject.optInt("t") + ")";
            // The answer count "a" is the divisor for every option percentage below.
            int count = statisticObject.optInt("a");
            JSONObject points = report.getJSONObject("p");
            for (int i = 0; i < reportResult.getJSONArray("questions").length(); i++) {
                JSONObject question = reportResult.getJSONArray("questions").getJSONObject(i);
                LinearLayout customQuestion = (LinearLayout) getLayoutInflater().inflate(R.layout.feedback_report_custom_question, null);
                TextView questionText = (TextView) customQuestion.findViewById(R.id.question);
                questionText.setText(question.getJSONObject("content").optString(language));
                LinearLayout statLayout = (LinearLayout) customQuestion.findViewById(R.id.statLayout);

                // Only the first question's card shows the shared statistic and the date; the
                // other cards hide that block.
                if (i == 0) {
                    ((TextView) customQuestion.findViewById(R.id.statistic)).setText(s);
                    ((TextView) customQuestion.findViewById(R.id.date)).setText(extra.getString("date", "-"));
                } else
                    statLayout.setVisibility(View.GONE);

                resultLayout.addView(customQuestion);

                // An option_set that is an object with freeText true gets only a label suffix and
                // no option rows; otherwise option_set is read as an array of options.
                if (question.get("option_set") instanceof JSONObject && question.getJSONObject("option_set").optBoolean("freeText"))
                    questionText.setText(question.getJSONObject("content").optString(language) + " (" + getString(R.string.free_text) + ")");
                else {
                    JSONArray options = question.getJSONArray("option_set");
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.getJSONObject(j);
                        LinearLayout optionSet = (LinearLayout) getLayoutInflater().inflate(R.layout.feedback_report_option_set, null);

                        TextView name = (TextView) optionSet.findViewById(R.id.name);
                        TextView countText = (TextView) optionSet.findViewById(R.id.count);
                        TextView percent = (TextView) optionSet.findViewById(R.id.perCount);
                        LinearLayout barPercent = (LinearLayout) optionSet.findViewById(R.id.percentage);

                        name.setText(option.optString(language));
                        // Looks up the count for this option under the question's id and the
                        // option's "point" value; a missing point key reads as 0.
                        int x = points.getJSONObject(question.getString("id")).optInt(option.getString("point"));
                        countText.setText("(" + String.valueOf(x) + ")");
                        int n = 0;
                        // For example, x=3 with count=8 gives 300/8=37, shown as "37%" and used as
                        // the bar weight; a count of 0 leaves the percentage at 0%.
                        if (count > 0)
                            n = Math.round((x * 100) / count);

                        percent.setText(n + "%");
                        // With a width of 0 and a layout weight, the bar's width is taken from
                        // weight n.
                        barPercent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, n));

                        resultLayout.addView(optionSet);
                    }
                }
            }
        }catch (Exception e){ Log.d("error", e.toString()); }
    }

    /**
     * Renders a flat list of question bars and one averaged score for the whole evaluation.
     * Dimensions only feed the average and the benchmark; they get no row of their own.
     */
    private void handleMeetingReport(){
        try{
            // Heading choice: trainingName first, then meetingName, then a fixed string.
            if(!extra.getString("trainingName","").equals(""))
                clusterName.setText(extra.getString("trainingName",""));
            else if(!extra.getString("meetingName","").equals(""))
                clusterName.setText(extra.getString("meetingName",""));
            else
                clusterName.setText(getString(R.string.meeting_evaluation));
            JSONObject report = reportResult.getJSONObject("report");
            JSONObject statisticObject = report.getJSONObject("s");
            String s = (statisticObject.optInt("t") > 0 ? Math.round((statisticObject.optInt("a") * 100) / statisticObject.optInt("t")) : 0) + "% (" + statisticObject.optInt("a") + "/" + statisticObject.optInt("t") + ")";
            statistic.setText(s);
            JSONObject points = report.getJSONObject("p");
            // "p" is nested: dimension key, then question key, then score.
            final Iterator<String> keys = points.keys();
            int total = 0;
            int n = 0;
            while(keys.hasNext()){
                String key = keys.next();
                // Looked up once per dimension; its "benchmark" is drawn on every question row of
                // that dimension.
                JSONObject d = utils.getClientObject(key, "d");
                Iterator<String> qKeys = points.getJSONObject(key).keys();
                int qCount = 0;
                int qPoint = 0;
                while(qKeys.hasNext()){
                    String qKey = qKeys.next();
                    Integer x = points.getJSONObject(key).optInt(qKey);
                    // Only positive scores count toward the dimension average, but every question
                    // still gets a row; a zero or missing score shows "-".
                    if(x > 0){
                        qPoint += points.getJSONObject(key).optInt(qKey);
                        qCount++;
                    }
                    JSONObject q = utils.getClientObject(qKey, "q");
                    LinearLayout questionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.black_sub_bar_result, null);
                    TextView questionName = (TextView)questionLayout.findViewById(R.id.name);
                    questionName.setText(q.optString("name"));
                    TextView questionPoint = (TextView)questionLayout.findViewById(R.id.point);
                    LinearLayout questionPercent = (LinearLayout)questionLayout.findViewById(R.id.percentage);
                    if(x > 0)
                        questionPoint.setText(String.valueOf(x));
                    else
                        questionPoint.setText("-");
                    // The bar weight is the raw score, not capped at 100 as the averages are.
                    questionPercent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, x));
                    TextView changePoint = (TextView)questionLayout.findViewById(R.id.changePoint);
                    changePoint.setVisibility(View.GONE);
                    TextView changeIcon = (TextView)questionLayout.findViewById(R.id.changeIcon);
                    changeIcon.setVisibility(View.GONE);

                    View benchmarkingView = questionLayout.findViewById(R.id.benchmarkingView);
                    LinearLayout benchmarkStatistic = (LinearLayout)questionLayout.findViewById(R.id.benchmarkingBar);

                    // With a positive benchmark, the marker bar gets that value as its weight, and
                    // the label appears while the row is pressed. Otherwise the whole benchmark
                    // view is made invisible but keeps its space.
                    if(d.optInt("benchmark") > 0) {
                        benchmarkStatistic.setLayoutParams(new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                d.optInt("benchmark")));
                        TextView benchmarkLabel = (TextView)questionLayout.findViewById(R.id.benchmarkLabel);
                        benchmarkLabel.setText(d.optString("benchmark"));

                        // Show the benchmark value only while the row is pressed
                        questionLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                switch (motionEvent.getAction()) {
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
                    }
                    else
                        benchmarkingView.setVisibility(View.INVISIBLE);
                    resultLayout.addView(questionLayout);
                }
                // Integer average of the positive scores: 80, 0 and 65 give 145/2=72. The result
                // is then capped at 100.
                int x = 0;
                if(qCount > 0)
                    x = Math.round(qPoint / qCount);

                if(x > 100) x = 100;

                // Dimensions with no positive score are left out of the overall mean.
                if(x > 0) {
                    total += x;
                    n++;
                }
            }

            // For example, dimension averages of 72 and 90 give 162/2=81; an average of zero shows
            // "-".
            int average = 0;
            if(n > 0)
               average = Math.round(total / n);

            if(average > 100) average = 100;

            if(average > 0)
                clusterPoint.setText(String.valueOf(average));
            else
                clusterPoint.setText("-");
        }catch (Exception e){

        }
    }

    /**
     * For each dimension, draws a bar row with its averaged score followed by name-only rows for
     * its questions. The mean of the dimension scores goes in clusterPoint.
     */
    private void handleCorporateReport(){
        try{
            JSONObject c = utils.getClientObject(reportResult.getString("cluster_id"), "c");
            clusterName.setText(c.optString("name"));
            JSONObject report = reportResult.getJSONObject("report");
            JSONObject statisticObject = report.getJSONObject("s");
            String s = (statisticObject.optInt("t") > 0 ? Math.round((statisticObject.optInt("a") * 100) / statisticObject.optInt("t")) : 0) + "% (" + statisticObject.optInt("a") + "/" + statisticObject.optInt("t") + ")";
            statistic.setText(s);
            JSONObject points = report.getJSONObject("p");
            final Iterator<String> keys = points.keys();
            int total = 0;
            int n = 0;
            while(keys.hasNext()){
                String key = keys.next();

                LinearLayout dimensionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.black_sub_bar_result, null);
                JSONObject d = utils.getClientObject(key, "d");
                TextView dimensionName = (TextView)dimensionLayout.findViewById(R.id.name);
                dimensionName.setText(d.optString("name"));
                TextView dimensionPoint = (TextView)dimensionLayout.findViewById(R.id.point);
                LinearLayout dimensionPercent = (LinearLayout)dimensionLayout.findViewById(R.id.percentage);

                // changePoint and changeIcon are set INVISIBLE, so they keep their space. The
                // benchmarkLabel variable is reused for the real label below.
                TextView benchmarkLabel = (TextView)dimensionLayout.findViewById(R.id.changePoint);
                benchmarkLabel.setVisibility(View.INVISIBLE);
                TextView changeIcon = (TextView)dimensionLayout.findViewById(R.id.changeIcon);
                changeIcon.setVisibility(View.INVISIBLE);

                View benchmarkingView = dimensionLayout.findViewById(R.id.benchmarkingView);
                LinearLayout benchmarkStatistic = (LinearLayout)dimensionLayout.findViewById(R.id.benchmarkingBar);

                if(d.optInt("benchmark") > 0){
                    benchmarkStatistic.setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            d.optInt("benchmark")));

                    // Reassigned here, so the final copy below is what the anonymous listener
                    // captures.
                    benchmarkLabel = (TextView)dimensionLayout.findViewById(R.id.benchmarkLabel);
                    benchmarkLabel.setText(d.optString("benchmark"));

                    final TextView finalBenchmarkLabel = benchmarkLabel;
                    dimensionLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    finalBenchmarkLabel.setVisibility(View.VISIBLE);
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    finalBenchmarkLabel.setVisibility(View.GONE);
                                    return true;
                            }
                            return false;
                        }
                    });
                }
                else
                    benchmarkingView.setVisibility(View.INVISIBLE);

                // The row is added before its questions are processed; dimensionPoint and the bar
                // weight are filled in after the loop, on the view already added.
                resultLayout.addView(dimensionLayout);

                Iterator<String> qKeys = points.getJSONObject(key).keys();
                int qCount = 0;
                int qPoint = 0;
                while(qKeys.hasNext()){
                    String qKey = qKeys.next();
                    // Same averaging as the meeting report: only positive scores are summed and
                    // counted.
                    if(points.getJSONObject(key).optInt(qKey) > 0){
                        qPoint += points.getJSONObject(key).optInt(qKey);
                        qCount++;
                    }

                    LinearLayout questionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_result, null);
                    TextView questionName = (TextView)questionLayout.findViewById(R.id.name);
                    TextView questionPoint = (TextView)questionLayout.findViewById(R.id.point);
                    TextView questionChangedPoint = (TextView)questionLayout.findViewById(R.id.changePoint);
                    TextView icon = (TextView)questionLayout.findViewById(R.id.changeIcon);

                    JSONObject q = utils.getClientObject(qKey, "q");
                    questionName.setText(q.optString("name"));

                    // Corporate question rows show only the name; the score, the change and the
                    // icon are GONE.
                    questionPoint.setVisibility(View.GONE);
                    questionChangedPoint.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                    resultLayout.addView(questionLayout);
                }

                // For example, scores of 90 and 70 give 160/2=80, which is shown and used as the
                // bar weight. A dimension with no positive score shows "-" and gets a bar of
                // weight zero.
                int x = 0;
                if(qCount > 0)
                    x = Math.round(qPoint / qCount);

                if(x > 100) x = 100;

                if(x > 0) {
                    total += x;
                    n++;
                }

                if(x > 0)
                    dimensionPoint.setText(String.valueOf(x));
                else
                    dimensionPoint.setText("-");

                dimensionPercent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, x));
            }

            int average = 0;
            if(n > 0)
                average = Math.round(total / n);

            if(average > 100) average = 100;

            if(average > 0)
                clusterPoint.setText(String.valueOf(average));
            else
                clusterPoint.setText("-");


        }catch (Exception e){

        }
    }

    /**
     * Builds result360 as {points: group to mean over dimensions, dimensions: dimension key to
     * {labels: group to score, point: mean}} from report.p. report.p is shaped dimension, then
     * question, then group, then score. The result is handed to init360Results.
     */
    private void handleReport360(){
        try{
            JSONObject c = utils.getClientObject(reportResult.getString("cluster_id"), "c");
            clusterName.setText(c.optString("name"));
            JSONObject report = reportResult.getJSONObject("report");
            // A missing "s" throws inside get360Statistic and stops this method at its catch,
            // after only the cluster name has been set.
            statistic.setText(get360Statistic(report));
            JSONObject result360 = new JSONObject();
            result360.put("points", new JSONObject());
            result360.put("dimensions", new JSONObject());
            // Evaluator group keys; "s" is shown but left out of the dimension average
            String[] keys = new String[]{"m", "d", "p", "o", "s"};
            final Iterator<String> keys2 = report.getJSONObject("p").keys();
            while(keys2.hasNext()){
                String key = keys2.next();
                result360.getJSONObject("dimensions").put(key, new JSONObject());
                result360.getJSONObject("dimensions").getJSONObject(key).put("labels", new JSONObject());
                int all = 0;
                int n = 0;
                // For each group, averages the positive scores across this dimension's questions;
                // a group at 0 is stored but not counted.
                for(int i=0;i<5;i++){
                    Double p = get360DimPoint(report.getJSONObject("p").getJSONObject(key), keys[i]);
                    result360.getJSONObject("dimensions").getJSONObject(key).getJSONObject("labels").put(keys[i], p);
                    if(p > 0 && !keys[i].equals("s")){
                        all += p.intValue();
                        n++;
                    }
                }
                // all/n is an integer division done before widening: labels m=80, d=70, p=0, o=75
                // and s=90 give 225/3=75.0. Stored with Math.round, so "point" holds a long.
                double point = 0;
                if(n > 0)
                    point = all / n;

                if(point > 100)
                    point = 100;

                result360.getJSONObject("dimensions").getJSONObject(key).put("point", Math.round(point));
            }

            // A second pass per group, this time including "s": each group's mean of its positive
            // labels across dimensions, so m scores of 80 and 60 give 70. labels.optInt truncates
            // the stored Double.
            for(int i=0;i<5;i++){
                Iterator<String> keys3 = result360.getJSONObject("dimensions").keys();
                int all = 0;
                int n = 0;
                while(keys3.hasNext()){
                    String key = keys3.next();
                    JSONObject labels = result360.getJSONObject("dimensions").getJSONObject(key).getJSONObject("labels");
                    if(labels.optInt(keys[i]) > 0)
                    {
                        all += labels.optInt(keys[i]);
                        n++;
                    }
                }

                double point = 0;
                if(n > 0)
                    point = all / n;

                // points ends with exactly the five group keys, which matches the five colours in
                // init360Results.
                result360.getJSONObject("points").put(keys[i], Math.round(point));
            }

            init360Results(result360);

        }catch (Exception e){ }
    }

    /**
     * Averages one group's positive scores over the question objects in points: question scores of
     * 80, 0 and 75 for group "m" give 155/2=77.0.
     */
    private Double get360DimPoint(JSONObject points, String group){
        int all = 0;
        int n = 0;
        try
        {
            final Iterator<String> keys = points.keys();
            while (keys.hasNext()) {
                String questionKey = keys.next();
                JSONObject questionPoints = points.getJSONObject(questionKey);
                if(questionPoints.optInt(group) > 0) {
                    all += questionPoints.optInt(group);
                    n++;
                }
            }

        }catch (Exception e){ }

        // The ternary unboxes the Double, so the result is always a Double: 0.0 when nothing was
        // positive. A child that is not an object throws, and the average of the scores read up
        // to that point is then returned.
        return n > 0 ? Double.valueOf(all / n) : 0;
    }

    /**
     * Sums "t" and "a" over every child of report.s, so {t:4,a:3} and {t:6,a:2} give "50% (5/10)",
     * with the percentage truncated by integer division. A child that is not an object throws to
     * the caller.
     */
    private String get360Statistic(JSONObject report){
        JSONObject statistic = report.optJSONObject("s");
        final Iterator<String> keys = statistic.keys();
        int t = 0;
        int a = 0;
        while(keys.hasNext()){
            String key = keys.next();
            t += statistic.optJSONObject(key).optInt("t");
            a += statistic.optJSONObject(key).optInt("a");
        }

        return (t > 0 ? Math.round((a * 100) / t) : 0) + "% (" + a + "/" + t + ")";
    }

    /**
     * First draws one team bar per group from result360.points and sets clusterPoint to the mean
     * of the positive group scores other than "s". Then, for each dimension, draws a heading with
     * its point followed by one bar per group label.
     */
    private void init360Results(JSONObject result360){
        try {
            // Five colours, one per group; c and c2 index them in the order keys() returns the
            // five group keys.
            Integer[] colors = new Integer[]{R.color.dark_blue, R.color.orange, R.color.green, R.color.turquoise, R.color.dark_orange};
            JSONObject points = result360.getJSONObject("points");
            final Iterator<String> keys = points.keys();
            int n = 0;
            int total = 0;
            int c = 0;
            while(keys.hasNext()){
                String key = keys.next();
                // Every group gets a bar, including "s" and groups at 0; only the value passed to
                // the bar is capped at 100.
                if(points.optInt(key) > 0 && !key.equals("s"))
                {
                    total += points.getInt(key);
                    n++;
                }
                String label = utils.getLabelFromKey(key);
                addTeamBar360(label, points.optInt(key) > 100 ? 100 : points.optInt(key), colors[c]);
                c++;
            }

            // For example, m=75, d=80, p=0 and o=70 give 225/3=75; "s" never counts.
            int average = 0;
            if(n > 0)
                average = Math.round(total / n);

            if(average > 100) average = 100;

            if(average > 0)
                clusterPoint.setText(String.valueOf(average));
            else
                clusterPoint.setText("-");

            JSONObject dimensions = result360.getJSONObject("dimensions");
            Iterator<String> dimensionKeys = dimensions.keys();
            while(dimensionKeys.hasNext()){
                String dimensionKey = dimensionKeys.next();
                JSONObject dimension = dimensions.getJSONObject(dimensionKey);
                LinearLayout dimensionLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.feedback_report_team, null);
                TextView dName = (TextView)dimensionLayout.findViewById(R.id.dimensionName);
                TextView dPoint = (TextView)dimensionLayout.findViewById(R.id.dimensionPoint);
                dName.setText(utils.getClientObject(dimensionKey, "d").optString("name"));
                // point was stored as a rounded long; optInt reads it back, and 0 shows "-".
                if(dimension.optInt("point") > 0)
                    dPoint.setText(dimension.optString("point"));
                else
                    dPoint.setText("-");
                resultLayout.addView(dimensionLayout);

                Iterator<String> labelKeys = dimension.getJSONObject("labels").keys();
                int c2 = 0;
                while (labelKeys.hasNext()){
                    String labelKey = labelKeys.next();
                    String label = utils.getLabelFromKey(labelKey);
                    int point = dimension.getJSONObject("labels").optInt(labelKey);
                    if(point > 100)
                        point = 100;
                    addTeamBar360(label, point, colors[c2]);
                    c2++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends a bar row that shows "-" for 0 and the number otherwise, with a green_bar drawable
     * tinted by the given colour resource through SRC_ATOP. The width comes from weight point, and
     * both callers cap point at 100 first.
     */
    private void addTeamBar360(String label, int point, int color){
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.team_bar360, null);
        TextView name = (TextView)row.findViewById(R.id.name);
        name.setText(label);
        TextView perCount = (TextView)row.findViewById(R.id.point);
        if(point == 0)
            perCount.setText("-");
        else
            perCount.setText(String.valueOf(point));
        View percentage = row.findViewById(R.id.percentage);
        Drawable drawable = getResources().getDrawable(R.drawable.green_bar);
        drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP));
        percentage.setBackground(drawable);
        percentage.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, point));
        resultLayout.addView(row);
    }




    /**
     * Fetches the feedback's Excel report over HTTPS with the stored access token on a background
     * thread, then saves it and opens it in PdfActivity. The layout stays blocked from
     * onPreExecute to onPostExecute.
     */
    public class DownloadReport extends AsyncTask<String, Void, byte[]> {

        @Override
        protected void onPreExecute(){
            utils.blockLayout();
        }

        protected byte[] doInBackground(String... params){
            BufferedInputStream content = null;
            try{
                // The URL joins utils.getApiUrl() with "feedback/<id>/report/excel", with the id
                // defaulting to 0.
                URL url = new URL(utils.getApiUrl() + "feedback/" + String.valueOf(extra.getInt("id", 0)) + "/report/excel");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"));
                connection.connect();
                // Any status other than 200, or any exception while connecting, returns null,
                // which onPostExecute treats as nothing to show.
                content = connection.getResponseCode() == HttpsURLConnection.HTTP_OK ? new BufferedInputStream(connection.getInputStream()) : null;
                if(content == null) return null;
            }catch (Exception e){  return null; }

            try {
                // Reads the whole body into memory, as it is written whole to the app file.
                return IOUtils.toByteArray(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(byte[] report){
            // Unblocks first, so the screen is released on every outcome, including null.
            utils.unblockLayout();
            if(report != null){
                final Intent intent = new Intent(FeedbackReportActivity.this, PdfActivity.class);
                // Required because the activity is started from the application context, which is
                // not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The bytes go to PdfActivity with type "html" in the app file of an .html name,
                // not in the extras, which cannot carry a report of about a megabyte or more.
                intent.putExtra("type", "html");
                intent.putExtra("name", "Anket-Raporu-" + String.valueOf(extra.getInt("id", 0)) + ".html");
                // The file name is read back from the intent, so the saved file and the extra
                // always match; if saving fails, nothing is opened.
                if(!utils.saveFile(intent.getStringExtra("name"), report)) return;
                FeedbackReportActivity.this.getApplicationContext().startActivity(intent);
            }
        }
    }
}
