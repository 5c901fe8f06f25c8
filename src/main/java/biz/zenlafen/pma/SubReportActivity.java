/*
 * Fetches a dashboard report for a user, or for a department when the extras carry type "d", and
 * lists one row per cluster. onCreate titles the action bar from the extras, and initLayout wires
 * the close icon before starting getReport. getReport blocks the layout while a GlobalAsyncTask
 * runs a GET. On success, handleResult parses the reply into reportResult, resets the four
 * parallel lists and calls handleReport. handleReport fills those lists and ends by calling
 * initList, which binds the adapter. Tapping a row opens DepartmentActivity for "d" rows and
 * PersonalActivity for any other type, and forwards the whole report JSON.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SubReportActivity extends AppCompatActivity {
    Utils utils;
    /**
     * The launching intent's extras, which may be null. They are read again when a row is tapped,
     * not only in onCreate.
     */
    Bundle extra;
    /**
     * The parsed response, kept so the click handler can forward it as a string.
     */
    JSONObject reportResult;
    /**
     * Parallel to rows: the entry at a list position belongs to the row at that position.
     */
    ArrayList<String> clusterIds;
    ArrayList<Integer> changeColors;
    ArrayList<String> reportTypes;
    ListView listView;
    List<HashMap<String, String>> rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_report);
        utils = new Utils(this);
        extra = getIntent().getExtras();
        String title = "";
        if (extra != null) {
            // Stays "" when there are no extras. Bundle.getString returns null if "title" is
            // absent.
            title = extra.getString("title");
        }
        utils.addDefaultActionBar(getSupportActionBar(), title, R.color.colorPrimary);
        initLayout();
    }

    private void initLayout() {
        listView = findViewById(R.id.listView);
        TextView closeIcon = findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs last because the async result eventually reaches initList, which needs listView
        // already assigned.
        getReport();
    }

    private void getReport() {
        // Defaults to the user dashboard, e.g. userId "42" gives "report/42/user/dashboard". Only
        // type "d" switches to the department URL. Without extras the id is empty, as the title is.
        String url = "report/" + (extra == null ? "" : extra.getString("userId", "")) + "/user/dashboard";
        if (extra != null && extra.getString("type", "").equals("d")) {
            url = "report/" + extra.getString("departmentId", "") + "/department/dashboard";
        }
        // Both callbacks unblock, so the layout is released whether the request succeeds or fails.
        utils.blockLayout();
        GlobalAsyncTask task = new GlobalAsyncTask(this,
                new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        utils.unblockLayout();
                        handleResult(result);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        utils.unblockLayout();
                    }
                }, url, "GET", "");
        task.execute();
    }

    private void handleResult(String result) {
        try {
            reportResult = new JSONObject(result);
            // An empty object {} leaves the lists unset, and no adapter is attached. An unparsable
            // reply is swallowed by the catch with the same result.
            if (reportResult.length() > 0) {
                // The lists are recreated for each result, so rows from an earlier load never mix
                // with new ones.
                rows = new ArrayList<>();
                clusterIds = new ArrayList<>();
                changeColors = new ArrayList<>();
                reportTypes = new ArrayList<>();
                handleReport();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Top-level keys are report types. For "d" the clusters sit one level deeper, under the
     * department id. For other types each cluster keeps its data under "g". rows, clusterIds,
     * reportTypes and changeColors are appended together, so one position indexes all four. Any
     * exception stops the loop before initList, so the list is not shown.
     */
    private void handleReport() {
        try {
            Iterator<String> types = reportResult.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONObject clusters = reportResult.optJSONObject(type);
                if (type.equals("d")) {
                    // For "d", the cluster map is keyed by the departmentId taken from the extras,
                    // not by the type alone.
                    String departmentId = extra.getString("departmentId");
                    clusters = reportResult.optJSONObject(type).optJSONObject(departmentId);
                }
                Iterator<String> clusterKeys = clusters.keys();
                while (clusterKeys.hasNext()) {
                    String clusterId = clusterKeys.next();
                    JSONObject cluster;
                    if (type.equals("d")) {
                        cluster = clusters.optJSONObject(clusterId);
                    } else {
                        cluster = clusters.optJSONObject(clusterId).optJSONObject("g");
                    }
                    JSONObject record = utils.getLastReport(cluster, type);
                    HashMap<String, String> row = new HashMap<>();
                    // The cluster name comes from utils.getClientObject with the "c" argument, not
                    // from the report itself.
                    JSONObject clusterInfo = utils.getClientObject(clusterId, "c");
                    row.put("clusterName", clusterInfo.optString("name"));
                    row.put("clusterPoint", record.optString("g_point"));
                    row.put("changePoint", record.optString("c_point"));
                    row.put("changeIcon", record.optString("icon"));
                    // Always the fixed text "-"; this row data carries no company value.
                    row.put("companyPoint", "-");
                    rows.add(row);
                    clusterIds.add(clusterId);
                    reportTypes.add(type);
                    // Holds a color resource id that getView later resolves with
                    // getResources().getColor; optInt yields 0 when "color" is absent.
                    changeColors.add(record.optInt("color"));
                }
            }
            initList();
        } catch (Exception ex) {
            Log.d("exsss", ex.toString());
        }
    }

    private void initList() {
        try {
            String[] from = {"clusterName", "clusterPoint", "changePoint", "changeIcon", "companyPoint"};
            int[] to = {R.id.clusterName, R.id.clusterPoint, R.id.changePoint, R.id.changeIcon, R.id.companyPoint};
            SimpleAdapter adapter = new SimpleAdapter(SubReportActivity.this, rows, R.layout.cluster_result, from, to) {
                @Override
                public int getViewTypeCount() {
                    // Each row is its own view type, so a recycled view only comes back to the
                    // same position. With 3 rows there are 3 types, for positions 0 to 2. An empty
                    // list returns 1 because the count must be at least 1.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Rows of type "p" get dark_green and every other type gets dark_blue. The
                    // chosen color tints the background and every text and rule view below, except
                    // the change icon.
                    Integer color = getResources().getColor(R.color.dark_blue);
                    if (reportTypes.get(position).equals("p")) {
                        color = getResources().getColor(R.color.dark_green);
                    }
                    RelativeLayout clusterLayout = view.findViewById(R.id.clusterLayout);
                    clusterLayout.setBackgroundColor(color);
                    TextView changeIcon = view.findViewById(R.id.changeIcon);
                    // The icon color is per row, taken from that row's changeColors entry.
                    changeIcon.setTextColor(getResources().getColor(changeColors.get(position)));
                    TextView changeText = view.findViewById(R.id.changeText);
                    changeText.setTextColor(color);
                    TextView changePoint = view.findViewById(R.id.changePoint);
                    changePoint.setTextColor(color);
                    view.findViewById(R.id.changeHr).setBackgroundColor(color);
                    view.findViewById(R.id.separatorLayout).setBackgroundColor(color);
                    view.findViewById(R.id.separatorHr).setBackgroundColor(color);
                    TextView companyPoint = view.findViewById(R.id.companyPoint);
                    companyPoint.setTextColor(color);
                    TextView companyText = view.findViewById(R.id.companyText);
                    companyText.setTextColor(color);
                    view.findViewById(R.id.companyHr).setBackgroundColor(color);
                    return view;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    Intent intent;
                    // Only "d" rows go to DepartmentActivity; any other type opens
                    // PersonalActivity with the userId from the extras.
                    if (reportTypes.get(position).equals("d")) {
                        intent = new Intent(SubReportActivity.this, DepartmentActivity.class);
                    } else {
                        intent = new Intent(SubReportActivity.this, PersonalActivity.class);
                        intent.putExtra("userId", extra.getString("userId", ""));
                    }
                    // NEW_TASK is needed because the start call goes through the application
                    // context, not this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clusterId", clusterIds.get(position));
                    intent.putExtra("title", extra.getString("title"));
                    // Forwards the entire report, not just the tapped cluster, together with its
                    // clusterId.
                    intent.putExtra("result", reportResult.toString());
                    intent.putExtra("departmentId", extra.getString("departmentId", ""));
                    getApplicationContext().startActivity(intent);
                }
            });
        } catch (Exception ex) {
        }
    }
}
