/*
 * Shows one person's 360 report as a list of clusters. Each row has a score bar, an optional
 * benchmark bar and a strip of sub-score bars. onCreateView reads the hosting activity's intent
 * extras and calls initLayout, which wires the footer buttons and starts two asynchronous POST
 * requests. getSubs loads the team and enables the users button, while getReport loads the
 * clusters and passes the raw JSON to initList. initList turns the clusters into position-aligned
 * lists that the adapter's getView reads, and initGraph fills each row's strip. A row's action
 * icon opens ReportDetail with that cluster's dimensions, and radar hands the whole response to
 * RadarChartActivity.
 */
package biz.zenlafen.pma.fragments.process360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.Process360Activity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.RadarChartActivity;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report extends Fragment {

    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;

    Utils utils;
    Bundle extra;
    String title;
    ListView listView;
    TextView radar;
    /**
     * Team members from getSubs. initLayout resets this to an empty array before the request, so
     * it is not null while the response is pending.
     */
    JSONArray subs;
    TextView users;
    /**
     * The pattern has no grouping and at most one fraction digit. The scores formatted here are
     * already whole numbers, so 68.0 prints as "68", which Integer.parseInt can read back.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.#");

    /**
     * Sub-score keys read from each cluster's "p" object. Their order here is the order of the
     * bars in a row's strip.
     */
    String labels[] = {"ma","sm","su","pe","ot","xx","se"};

    /**
     * Copied from Process360Activity in initList and passed to getLabelFromKey360, so every bar
     * label follows the activity's setting.
     */
    Boolean mergeProcess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onAttach runs before onCreateView, so fragmentActivity is already set when Utils is
        // built from it.
        this.utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_process360_report, container, false);
        // The activity's intent must carry extras. userId, name, processId and process360Id are
        // all read from this bundle, here and later in the request and click handlers.
        extra = fragmentActivity.getIntent().getExtras();
        title = getString(R.string.report);
        // When the report's userId differs from the id stored in preferences, the title becomes
        // the name extra instead of the generic report string.
        if(!extra.getString("userId","").equals(utils.getPreferencesValue("id"))){
            title = extra.getString("name","");
        }
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is kept, and the cast assumes it is a FragmentActivity.
        if (context instanceof Activity){
            this.fragmentActivity =(FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referring to the activity once it is detached.
        this.fragmentActivity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on every resume rather than once, so the title and green bar are put back
        // whenever this fragment becomes active again. ReportDetail sets its own title while it is
        // shown.
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        this.utils.addDefaultActionBar(actionBar, title, R.color.green);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void initLayout(){

        subs = new JSONArray();
        listView = fragmentView.findViewById(R.id.listView);

        LinearLayout footer = fragmentView.findViewById(R.id.footer);
        utils.initFontAwesomeIconAll(footer);

        TextView close = fragmentView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes the whole hosting activity, not only this fragment.
                fragmentActivity.finish();
            }
        });

        radar = fragmentView.findViewById(R.id.radar);
        users = fragmentView.findViewById(R.id.users);
        utils.initSimpleLineIcon(users);

        TextView pdf = fragmentView.findViewById(R.id.pdf);
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF download is an inner task of Process360Activity, so this fragment must
                // be hosted by that activity.
                Process360Activity process360Activity = (Process360Activity)fragmentActivity;
                process360Activity.new DownloadPdf().execute();
            }
        });

        // Both requests run asynchronously and independently, so their responses can arrive in
        // either order. Each response touches only its own views.
        getSubs();

        getReport();
    }

    private void getSubs(){

        try {
            JSONObject body = new JSONObject();
            body.put("user_id",extra.getString("userId",""));
            // The endpoint path embeds the process id, which becomes "0" when the extra is
            // missing.
            String url = "process/"+extra.getString("processId","0")+"/team";
            new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // The users button is hidden in two cases: the response is the literal string
                    // "204", or the parsed array is empty.
                    if(!response.equals("204")){
                        try {
                            subs = new JSONArray(response);
                            if(subs.length() == 0){
                                users.setVisibility(View.INVISIBLE);
                            } else {
                                // The listener is attached only when there is at least one member.
                                // It serialises subs again on each click and passes it to SubUser
                                // together with the viewed person's name.
                                users.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle args = new Bundle();
                                        args.putString("result",subs.toString());
                                        args.putString("name",extra.getString("name",""));
                                        SubUser subUser = new SubUser();
                                        subUser.setArguments(args);
                                        utils.loadFragment(subUser, R.id.process360Layout, true);
                                    }
                                });
                            }
                        }catch (Exception e){

                        }
                    } else {
                        users.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Failure only unblocks the layout. The users button keeps its visibility and
                    // gets no click handler.
                    utils.unblockLayout();
                }
            }, url, "POST", body.toString()).execute();

        }catch (Exception e){

        }
    }

    private void getReport(){

        try {

            JSONObject body = new JSONObject();
            // userId and process360Id fall back to "0" when the extras lack them.
            body.put("user_id",extra.getString("userId","0"));
            body.put("process360_id", extra.getString("process360Id","0"));

            // Blocks the layout for the length of the request. Both callbacks unblock it, and
            // success does so before building the list.
            utils.blockLayout();
            new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    // The raw string is passed on so initList can parse it and also forward it
                    // unchanged to RadarChartActivity.
                    initList(result);
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "report360/cluster", "POST", body.toString()).execute();

        }catch (Exception e){
            Log.d("error", e.toString());
        }
    }

    private void initList(final String result){

        try {

            // The host must be Process360Activity. The flag is read once per list build and used
            // by initGraph for every bar label.
            mergeProcess = ((Process360Activity)fragmentActivity).mergeProcess;

            // These lists and data are filled in the same loop iteration, so index i in each of
            // them refers to the same cluster and matches the adapter position.
            final ArrayList<Integer> barMaxValues = new ArrayList<>();
            final ArrayList<Integer> barPercentValues = new ArrayList<>();
            final ArrayList<JSONObject> points = new ArrayList<>();
            final ArrayList<JSONArray> dimensions = new ArrayList<>();
            final ArrayList<String> dimensionNames = new ArrayList<>();

            JSONArray clusters = new JSONArray(result);

            List<Map<String, String>> data = new ArrayList<>();
            for (int i=0;i<clusters.length();i++){
                JSONObject cluster = clusters.getJSONObject(i);
                // Clusters without a name are skipped in every list, which keeps the lists
                // aligned.
                if(cluster.has("name")){
                    Map<String, String> datum = new HashMap<>();
                    datum.put("name", cluster.optString("name"));
                    // The ge sub-score is multiplied by 20 and rounded, e.g. 3.46 gives 69.2 and
                    // then 69. A missing ge makes optDouble return NaN, which Math.round turns
                    // into 0. A cluster without "p" throws and ends the whole build in the catch.
                    double score = Math.round(cluster.getJSONObject("p").optDouble("ge")*20);
                    // Formatting and then parsing turns the whole-number double into an Integer
                    // weight, e.g. 69.0 becomes "69" and then 69.
                    barPercentValues.add(Integer.parseInt(decimalFormat.format(score)));
                    // A missing benchmark also becomes 0, which getView treats as having no
                    // benchmark.
                    double benchmark = Math.round(cluster.optDouble("benchmark")*20);
                    barMaxValues.add(Integer.parseInt(decimalFormat.format(benchmark)));
                    // A zero score shows an empty point label instead of "0".
                    if(score > 0){
                        datum.put("point", decimalFormat.format(score));
                    } else {
                        datum.put("point", "");
                    }
                    points.add(cluster.getJSONObject("p"));
                    dimensionNames.add(cluster.optString("name"));
                    // dims holds this cluster's dimension rows. The action icon forwards them to
                    // ReportDetail, which lists them in the same row layout.
                    dimensions.add(cluster.optJSONArray("dims"));
                    data.add(datum);
                }
            }

            String[] from = {"name", "point"};
            int[] to = {R.id.name, R.id.point};

            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), data, R.layout.process360_report_cluster, from, to) {
                // one view type per row, so rows with built bar graphs are not recycled
                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public int getViewTypeCount() {
                    // An adapter must report at least one view type, so an empty list still
                    // returns 1.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    LinearLayout percentage = view.findViewById(R.id.percentage);
                    // A zero score hides the bar with INVISIBLE, so the bar still takes up its
                    // space in the row.
                    if(barPercentValues.get(position) > 0) {
                        // Width 0 with a weight makes the bar's width proportional to its scaled
                        // score. The height fills the row.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, barPercentValues.get(position));
                        percentage.setLayoutParams(lp);
                    } else {
                        percentage.setVisibility(View.INVISIBLE);
                    }

                    // A benchmark of 0 hides the whole benchmarking view with GONE, which also
                    // removes its space.
                    if(barMaxValues.get(position) > 0) {
                        LinearLayout benchmarkingBar = view.findViewById(R.id.benchmarkingBar);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, barMaxValues.get(position));
                        benchmarkingBar.setLayoutParams(lp);

                        RelativeLayout titleBar = view.findViewById(R.id.titleBar);
                        final TextView benchmarkLabel = view.findViewById(R.id.benchmarkLabel);
                        benchmarkLabel.setText(String.valueOf(barMaxValues.get(position)));
                        titleBar.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Returning true on ACTION_DOWN lets the title bar receive the UP
                                // or CANCEL that follows. The benchmark value therefore shows only
                                // while the finger is down.
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        benchmarkLabel.setVisibility(View.VISIBLE);
                                        return true;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        benchmarkLabel.setVisibility(View.INVISIBLE);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                    } else {
                        view.findViewById(R.id.benchmarkingView).setVisibility(View.GONE);
                    }

                    TextView actionIcon = view.findViewById(R.id.actionIcon);
                    utils.initFontAwesomeIcon(actionIcon);
                    // position is final, so each listener keeps the row it was built for. It
                    // forwards that row's dims, name, userId and name extra.
                    actionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putString("result", dimensions.get(position).toString());
                            args.putString("title", dimensionNames.get(position));
                            args.putString("userId", extra.getString("userId",""));
                            args.putString("name", extra.getString("name",""));
                            ReportDetail reportDetail = new ReportDetail();
                            reportDetail.setArguments(args);
                            utils.loadFragment(reportDetail, R.id.process360Layout, true);
                        }
                    });

                    LinearLayout barLayout = view.findViewById(R.id.barLayout);
                    // With one view type per position, a recycled view only ever comes back to the
                    // same row. This check keeps initGraph from adding that row's bars a second
                    // time.
                    if(barLayout.getChildCount()==0){
                        initGraph(barLayout ,points.get(position));
                    }

                    return view;
                }
            };
            // The adapter is set only after every cluster has parsed. If the loop throws, the list
            // stays without rows.
            listView.setAdapter(simpleAdapter);

            // radar gets its listener only after a report has been parsed. Until then, or if
            // parsing failed, tapping it does nothing.
            radar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragmentActivity, RadarChartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The full response is forwarded, including clusters that the list skipped
                    // because they have no name.
                    intent.putExtra("result", result);
                    intent.putExtra("userId", extra.getString("userId",""));
                    intent.putExtra("name", extra.getString("name",""));
                    intent.putExtra("label",getString(R.string.me));
                    fragmentActivity.startActivity(intent);
                }
            });

        }catch (Exception e){
            Log.d("error", e.toString());
        }
    }

    /**
     * Adds one bar per sub-score to barLayout, in labels order, skipping scores that round to 0,
     * including missing ones. When xx is above 0, the pe and ot bars are left out. Each bar's
     * weight is its scaled score, e.g. su 2.5 gives a weight of 50.
     */
    private void initGraph(LinearLayout barLayout, JSONObject points){
        try {

            boolean excludePeAndOt = false;
            // A missing xx gives NaN, and NaN > 0 is false, so pe and ot stay in that case.
            final double xxScore = points.optDouble("xx");
            if(xxScore > 0){
                excludePeAndOt = true;
            }

            for(int i = 0; i< labels.length; i++){
                String key = labels[i];
                if(!(key.equals("ge")||(excludePeAndOt && (key.equals("pe")||key.equals("ot"))))){
                    // This uses the same scaling as the row score, e.g. 0.04 gives 0.8 and rounds
                    // to 1, while 0.02 gives 0.4 and rounds to 0, so that bar is dropped.
                    double score = Math.round((points.optDouble(key)*20));
                    if(score != 0) {
                        String scoreText = decimalFormat.format(score);
                        // The bar is inflated with no parent, and addView below attaches it to
                        // barLayout.
                        LinearLayout barView = (LinearLayout) fragmentActivity.getLayoutInflater().inflate(R.layout.team_bar360, null);

                        TextView name = barView.findViewById(R.id.name);
                        name.setText(utils.getLabelFromKey360(key, mergeProcess));
                        TextView point = barView.findViewById(R.id.point);
                        point.setText(scoreText);

                        Drawable bgDrawable = fragmentActivity.getResources().getDrawable(R.drawable.radius_bg);
                        // getBarColor returns a color resource id for the key, which is resolved
                        // here. SRC_ATOP tints only the drawable's existing pixels, so the rounded
                        // shape of radius_bg is kept.
                        int color = ((Process360Activity)fragmentActivity).getBarColor(key);
                        bgDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP));
                        View percentage = barView.findViewById(R.id.percentage);

                        percentage.setBackground(bgDrawable);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, Integer.parseInt(scoreText));
                        percentage.setLayoutParams(lp);
                        barLayout.addView(barView);
                    }
                }
            }

        }catch (Exception e){

        }
    }

}
