/*
 * Lists the dimensions of one cluster passed in by Report, using the same row layout, score and
 * benchmark bars and sub-score strips, but it makes no network request. The rows come from the
 * "result" argument, a JSON array string. handleReport parses it into position-aligned lists that
 * the adapter's getView reads, and initGraph fills each row's strip. The action icon is hidden, so
 * rows lead nowhere further. Back returns through the activity, and radar sends the same array to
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
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.Process360Activity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.RadarChartActivity;
import biz.zenlafen.pma.core.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDetail extends Fragment {

    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;
    FragmentManager fragmentManager;

    Utils utils;
    ListView listView;
    Bundle args;
    TextView radar;
    DecimalFormat decimalFormat = new DecimalFormat("##.#");

    /**
     * Sub-score keys read from each dimension's "p" object, in the order their bars appear.
     */
    String[] labels = {"ma","sm","su","pe","ot","xx","se"};

    /**
     * Copied from Process360Activity in handleReport and used for every bar label in initGraph.
     */
    Boolean mergeProcess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onAttach has already stored the activity by the time Utils is built here.
        this.utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_process360_report_detail, container, false);
        // The caller must set arguments. Report supplies result, title, userId and name.
        args = getArguments();
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        // The title comes from the cluster name and is set once, here. onResume in this class does
        // not reapply it.
        this.utils.addDefaultActionBar(actionBar, args.getString("title",""), R.color.green);
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // Only an Activity context is kept, and the cast assumes it is a FragmentActivity.
            this.fragmentActivity =(FragmentActivity) context;
        }
        fragmentManager = getFragmentManager();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fragmentActivity = null;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void initLayout(){

        listView = fragmentView.findViewById(R.id.listView);

        LinearLayout footer = fragmentView.findViewById(R.id.footer);
        utils.initFontAwesomeIconAll(footer);

        TextView back = fragmentView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back uses the activity's back handling, unlike Report's close button, which
                // finishes the activity.
                fragmentActivity.onBackPressed();
            }
        });

        radar = fragmentView.findViewById(R.id.radar);

        TextView pdf = fragmentView.findViewById(R.id.pdf);
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Process360Activity)fragmentActivity).new DownloadPdf().execute();
            }
        });

        // The data is already in the arguments, so the list is built synchronously during
        // onCreateView.
        handleReport();
    }

    private void handleReport(){

        try {

            // The host must be Process360Activity. The flag is read once per list build.
            mergeProcess = ((Process360Activity)fragmentActivity).mergeProcess;

            // The three lists and data are filled in the same iteration, so each index matches an
            // adapter position.
            final ArrayList<Integer> barMaxValues = new ArrayList<>();
            final ArrayList<Integer> barPercentValues = new ArrayList<>();
            final ArrayList<JSONObject> points = new ArrayList<>();

            // If result is missing or does not parse, the method ends in the catch. The list then
            // has no adapter and radar has no listener.
            JSONArray dimensions = new JSONArray(args.getString("result",""));
            List<Map<String, String>> data = new ArrayList<>();

            for (int i=0;i<dimensions.length();i++){
                JSONObject dimension = dimensions.getJSONObject(i);
                // Unnamed dimensions are skipped in every list, which keeps the lists aligned.
                if(dimension.has("name")){
                    Map<String, String> datum = new HashMap<>();
                    datum.put("name", dimension.optString("name"));
                    // ge is multiplied by 20 and rounded, e.g. 4.1 becomes 82. A missing ge gives
                    // NaN, which rounds to 0. A dimension without "p" throws and aborts the whole
                    // list.
                    double score = Math.round(dimension.getJSONObject("p").optDouble("ge")*20);
                    barPercentValues.add(Integer.parseInt(decimalFormat.format(score)));
                    double benchmark = Math.round(dimension.optDouble("benchmark")*20);
                    // A missing benchmark becomes 0, and getView then hides the benchmarking view.
                    barMaxValues.add(Integer.parseInt(decimalFormat.format(benchmark)));
                    // A zero score shows an empty point label instead of "0".
                    if(score > 0){
                        datum.put("point", decimalFormat.format(score));
                    } else {
                        datum.put("point", "");
                    }
                    points.add(dimension.getJSONObject("p"));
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
                    // At least one view type is always reported, even when there are no rows.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    LinearLayout percentage = view.findViewById(R.id.percentage);
                    // The bar's weight equals the scaled score. A zero score hides the bar but
                    // keeps its space.
                    if(barPercentValues.get(position) > 0) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, barPercentValues.get(position));
                        percentage.setLayoutParams(lp);
                    } else {
                        percentage.setVisibility(View.INVISIBLE);
                    }

                    // A zero benchmark removes the benchmarking view with GONE.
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
                                // Consuming ACTION_DOWN is needed to receive the later UP or
                                // CANCEL that hides the value again.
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
                    // Hidden rather than removed, so the row keeps Report's layout while offering
                    // no drill-down.
                    actionIcon.setVisibility(View.INVISIBLE);

                    LinearLayout barLayout = view.findViewById(R.id.barLayout);
                    // Each position has its own view type, so a reused view already holds its
                    // bars, and this check stops them being added again.
                    if(barLayout.getChildCount()==0){
                        initGraph(barLayout ,points.get(position));
                    }

                    return view;
                }
            };
            listView.setAdapter(simpleAdapter);

            radar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragmentActivity, RadarChartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This passes the dimension array from the arguments, so RadarChartActivity
                    // gets this cluster's dimension rows instead of the full cluster list.
                    intent.putExtra("result", args.getString("result",""));
                    intent.putExtra("userId", args.getString("userId",""));
                    intent.putExtra("name", args.getString("name",""));
                    intent.putExtra("label",getString(R.string.me));
                    fragmentActivity.startActivity(intent);
                }
            });

        }catch (Exception e){

        }
    }

    private void initGraph(LinearLayout barLayout, JSONObject points){
        try {

            boolean excludePeAndOt = false;
            // A missing xx gives NaN, which fails the > 0 test, so pe and ot are kept.
            final double xxScore = points.optDouble("xx");
            if(xxScore > 0){
                excludePeAndOt = true;
            }

            for(int i = 0; i< labels.length; i++){
                String key = labels[i];
                if(!(key.equals("ge")||(excludePeAndOt && (key.equals("pe")||key.equals("ot"))))){
                    // The score is multiplied by 20 and rounded, e.g. 1.24 gives 24.8 and then 25.
                    // A result of 0 skips the bar, which covers missing keys too.
                    double score = Math.round((points.optDouble(key)*20));
                    if(score != 0) {
                        String scoreText = decimalFormat.format(score);
                        LinearLayout barView = (LinearLayout) fragmentActivity.getLayoutInflater().inflate(R.layout.team_bar360, null);

                        TextView name = barView.findViewById(R.id.name);
                        name.setText(utils.getLabelFromKey360(key, mergeProcess));
                        TextView point = barView.findViewById(R.id.point);
                        point.setText(scoreText);

                        Drawable bgDrawable = fragmentActivity.getResources().getDrawable(R.drawable.radius_bg);
                        // The key picks a color resource from the activity. SRC_ATOP tints only
                        // the existing pixels of radius_bg, so its rounded shape is kept.
                        int color = ((Process360Activity)fragmentActivity).getBarColor(key);
                        bgDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP));
                        View percentage = barView.findViewById(R.id.percentage);

                        percentage.setBackground(bgDrawable);

                        // The weight is the scaled score, so the bar's width within the strip
                        // grows with its value.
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
