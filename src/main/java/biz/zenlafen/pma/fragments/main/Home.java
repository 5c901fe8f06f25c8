/*
 * Shows the main dashboard, a custom action bar above a list with one colored row per cluster
 * report. onCreateView builds the action bar, then initLayout either fetches the report JSON from
 * "report/v2/dashboard" or reuses the string cached in the "report" preference; both paths end in
 * handleResult. handleResult parses the JSON and, when a "p" or "d" object is present,
 * handleReport fills four parallel lists that initList binds to an adapter and a click listener.
 * The hosting activity is stored in onAttach and is cast to both MainActivity and
 * AppCompatActivity, so it must be both.
 */
package biz.zenlafen.pma.fragments.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.DepartmentActivity;
import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.PersonalActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends Fragment {
    Utils utils;
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;

    ListView listView;
    TextView emptyReportInfo;

    /**
     * aList, clusterIds, changeColors and reportTypes are parallel: handleReport appends to all
     * four once per cluster, and the adapter and click listener read them at the same position, so
     * they must always grow together.
     */
    List<HashMap<String, String>> aList;
    ArrayList<String> clusterIds;
    /**
     * Holds the "color" field of each row's report item, used by getView as a color resource id
     * passed to getResources().getColor.
     */
    ArrayList<Integer> changeColors;
    ArrayList<String> reportTypes;

    /**
     * Set by handleResult and then walked by handleReport, so it always holds the result being
     * rendered.
     */
    JSONObject reportResult;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on fragmentActivity from onAttach, which the fragment lifecycle runs before
        // onCreateView.
        utils = new Utils(fragmentActivity);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_home, container, false);

        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        // The bar is built before initLayout, which may start a request or render straight from
        // the cache.
        initCustomActionBar();
        initLayout();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment holds none once detached.
        fragmentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the default title with the custom_action_bar layout: company name as title, a
     * hidden left icon and a right button that swaps Process360 into mainLayout. The right label
     * reads " 360", or " 180" when the is180 preference is true, and the whole button is hidden
     * when showProcess is false.
     */
    private void initCustomActionBar() {
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Inflated without a parent, so it gets no layout params from a root; they are set
        // explicitly just below.
        @SuppressLint("InflateParams") View customView = fragmentActivity.getLayoutInflater().inflate(R.layout.custom_action_bar, null);

        customView.setBackgroundColor(fragmentActivity.getResources().getColor(R.color.colorPrimary));
        customView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ((TextView) customView.findViewById(R.id.title)).setText(utils.getPreferencesValue("company_name"));

        ((TextView) customView.findViewById(R.id.leftIcon)).setVisibility(View.INVISIBLE);

        LinearLayout rightIconLayout = customView.findViewById(R.id.rightIconLayout);
        rightIconLayout.setVisibility(View.VISIBLE);
        rightIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.replaceFragment(new Process360(), R.id.mainLayout, false);
            }
        });

        TextView rightIcon = customView.findViewById(R.id.rightIcon);
        rightIcon.setText(getString(R.string.fa_user_circle));
        utils.initFontAwesomeIcon(rightIcon);

        TextView rightIcon2 = customView.findViewById(R.id.rightIcon2);
        rightIcon2.setText(" 360");
        if (utils.getPreferencesBoolValue("is180"))
            rightIcon2.setText(" 180");

        // INVISIBLE rather than GONE keeps the button's space, so the rest of the bar does not
        // shift.
        if (!utils.getPreferencesBoolValue("showProcess"))
            rightIconLayout.setVisibility(View.INVISIBLE);

        // Zero elevation removes the bar's shadow, and its background gets the same primary color
        // as the custom view so both read as one bar.
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(fragmentActivity.getResources().getColor(R.color.colorPrimary)));
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void initLayout() {
        // Both views come from the inflated fragment layout, so this must run after onCreateView
        // has set fragmentView.
        listView = fragmentView.findViewById(R.id.listView);
        emptyReportInfo  = fragmentView.findViewById(R.id.emptyReportInfo);

        // Only the first open fetches from the server. Later views render the raw JSON cached
        // under "report". firstOpen is cleared as soon as the request starts; while nothing is
        // cached, because the first fetch failed, a reopened tab fetches again.
        if (((MainActivity) fragmentActivity).firstOpen || utils.getPreferencesValue("report").equals("")) {
            getReport();
            ((MainActivity) fragmentActivity).firstOpen = false;
        } else {
            handleResult(utils.getPreferencesValue("report"));
        }
    }

    /**
     * Blocks the layout and sends a GET with an empty body. On success the raw response is cached
     * under "report" before rendering, so later visits can render without a request; on failure
     * the layout is only unblocked, nothing is rendered, and the still-empty cache makes the next
     * visit fetch again.
     */
    private void getReport() {
        utils.blockLayout();

        String strUrl = "report/v2/dashboard";
        GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();

                utils.putPreferencesValue("report", result, "string");

                handleResult(result);
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        }, strUrl, "GET", "");
        task.execute();
    }

    /**
     * Shows the list only when the "p" or the "d" key holds a JSON object; otherwise it shows
     * emptyReportInfo and hides the list. For example {"p":[],"d":[]} holds only arrays and yields
     * the empty message. The four lists are recreated on each call so rows from an earlier result
     * never mix with new ones. A parse error is only logged, leaving the views as they were.
     */
    private void handleResult(String result) {
        try {
            reportResult = new JSONObject(result);
            if ((reportResult.has("p") && (reportResult.get("p") instanceof JSONObject)) ||
                    (reportResult.has("d") && (reportResult.get("d") instanceof JSONObject))) {
                aList = new ArrayList<>();
                clusterIds = new ArrayList<>();
                changeColors = new ArrayList<>();
                reportTypes = new ArrayList<>();

                handleReport();
            } else {
                emptyReportInfo.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("exss", e.toString());
        }
    }

    /**
     * Walks every top-level key and adds one row per cluster key found under it, skipping array
     * values. Under "d" the clusters sit inside the object keyed by the stored department_id and
     * each cluster maps straight to its reports; under any other key the clusters sit directly in
     * the object and their reports are under each cluster's "g" child. initList runs only after
     * the walk ends; an exception stops the walk, is logged, and no adapter is set.
     */
    private void handleReport() {
        try {
            for (Iterator<String> iterator = reportResult.keys(); iterator.hasNext();) {
                String reportType = iterator.next();

                if (reportResult.get(reportType) instanceof JSONArray)
                    continue;

                JSONObject reportObject;
                if (reportType.equals("d")) {
                    String departmentId = utils.getPreferencesValue("department_id");
                    reportObject = reportResult.optJSONObject(reportType).optJSONObject(departmentId);
                } else
                    reportObject = reportResult.optJSONObject(reportType);
                // optJSONObject yields null when the key is absent or not an object, for example a
                // department_id with no entry under "d"; such a section adds no rows.
                if (reportObject == null)
                    continue;

                for (Iterator<String> clusterKeys = reportObject.keys(); clusterKeys.hasNext();) {
                    String clusterId = clusterKeys.next();

                    JSONObject clusterReports;

                    // Outside "d", a cluster whose value is not an object is skipped; under "d"
                    // the cluster's value is passed on even when it is null.
                    if (reportType.equals("d"))
                        clusterReports = reportObject.optJSONObject(clusterId);
                    else if (reportObject.optJSONObject(clusterId) != null)
                        clusterReports = reportObject.optJSONObject(clusterId).optJSONObject("g");
                    else
                        continue;

                    // utils.getLastReport reduces the cluster's reports to one item whose g_point,
                    // c_point, icon and color fields fill this row.
                    JSONObject reportItem = utils.getLastReport(clusterReports, reportType);

                    // The cluster name and benchmark come from the client data under "c" for this
                    // id, not from the report.
                    JSONObject clusterItem = utils.getClientObject(clusterId, "c");

                    HashMap<String, String> row = new HashMap<>();

                    row.put("clusterName", clusterItem.optString("name"));
                    row.put("clusterPoint", reportItem.optString("g_point"));
                    row.put("changePoint", reportItem.optString("c_point"));
                    row.put("changeIcon", reportItem.optString("icon"));
                    // optInt gives 0 when benchmark is missing or not numeric, so such clusters
                    // show "-"; a benchmark of 72 shows "72".
                    if (clusterItem.optInt("benchmark") > 0)
                        row.put("companyPoint", clusterItem.optString("benchmark"));
                    else
                        row.put("companyPoint", "-");

                    // The four appends keep the parallel lists at equal length and in the same
                    // order.
                    aList.add(row);
                    clusterIds.add(clusterId);
                    reportTypes.add(reportType);
                    changeColors.add(reportItem.optInt("color"));
                }
            }

            initList();
        } catch (Exception e) {
            Log.d("exsss", e.toString());
        }
    }

    private void initList() {
        try {
            // Each key in from fills the view whose id sits at the same index in views.
            String[] from = {"clusterName", "clusterPoint", "changePoint", "changeIcon", "companyPoint"};

            int[] views = {R.id.clusterName, R.id.clusterPoint, R.id.changePoint, R.id.changeIcon, R.id.companyPoint};

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), aList, R.layout.cluster_result, from, views) {
                // Returns the row count, or 1 for an empty list since ListView needs at least one
                // type; with getItemViewType returning the position, every row is its own type and
                // a recycled view only comes back to the position that built it. Three rows give
                // types 0, 1 and 2.
                public int getViewTypeCount() {

                    return getCount() > 0 ? getCount() : 1;
                }

                @SuppressLint("InflateParams")
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // super.getView fills the five text fields from the row map; the lines below
                    // only recolor.
                    View v = super.getView(position, convertView, parent);

                    // Rows from "p" use dark_green and all others dark_blue; this one color tints
                    // the row background, the change and company texts and the rule lines, while
                    // the change icon takes the row's own color from changeColors.
                    Integer color = getResources().getColor(R.color.dark_blue);
                    if (reportTypes.get(position).equals("p"))
                        color = getResources().getColor(R.color.dark_green);

                    ((RelativeLayout) v.findViewById(R.id.clusterLayout)).setBackgroundColor(color);

                    ((TextView) v.findViewById(R.id.changeIcon)).setTextColor(
                            getResources().getColor(changeColors.get(position)));

                    ((TextView) v.findViewById(R.id.changeText)).setTextColor(color);
                    ((TextView) v.findViewById(R.id.changePoint)).setTextColor(color);
                    v.findViewById(R.id.changeHr).setBackgroundColor(color);

                    v.findViewById(R.id.separatorLayout).setBackgroundColor(color);
                    v.findViewById(R.id.separatorHr).setBackgroundColor(color);

                    ((TextView) v.findViewById(R.id.companyPoint)).setTextColor(color);
                    ((TextView) v.findViewById(R.id.companyText)).setTextColor(color);
                    v.findViewById(R.id.companyHr).setBackgroundColor(color);

                    return v;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }
            };

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // "d" rows open DepartmentActivity; other rows open PersonalActivity for the
                    // stored user "id". Both receive the row's clusterId and the stored
                    // department_id, looked up at the same position the adapter used.
                    Intent intent;
                    if (reportTypes.get(position).equals("d")) {
                        intent = new Intent(fragmentActivity, DepartmentActivity.class);
                    } else {
                        intent = new Intent(fragmentActivity, PersonalActivity.class);
                        intent.putExtra("userId", utils.getPreferencesValue("id"));
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clusterId", clusterIds.get(position));
                    intent.putExtra("departmentId", utils.getPreferencesValue("department_id"));

                    fragmentActivity.startActivity(intent);
                }
            });
        } catch (Exception e) {

        }
    }
}
