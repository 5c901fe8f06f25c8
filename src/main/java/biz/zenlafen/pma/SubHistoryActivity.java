/*
 * Shows a history list of feedback items for the user named by the "userId" extra. onCreate sets
 * an action bar titled from the "title" extra, then initLayout wires the close button and calls
 * getHistory, which POSTs {"user_id": ...} to "history/sub" while the layout is blocked.
 * handleResult turns the JSON array reply into rows of creator, date and description, each with a
 * triangle tinted by the item's status, and tapping a row opens AttendeesActivity for that
 * feedback's id. Row index is the shared key between the adapter data and the parallel color and
 * id lists.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubHistoryActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    ListView listView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_history);

        // initalize
        utils = new Utils(this);
        extra = getIntent().getExtras();

        // add action bar
        utils.addDefaultActionBar(getSupportActionBar(), extra.getString("title", ""), R.color.colorPrimary);

        initLayout();
    }

    private void initLayout() {

        // initialize
        listView = findViewById(R.id.listView);

        // close button
        TextView close = findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {finish();}
        });

        getHistory();
    }

    private void getHistory() {
        try {

            // post data
            JSONObject postData = new JSONObject();
            // A missing extra sends the string "0" as the user id.
            postData.put("user_id", extra.getString("userId", "0")); // reviewer

            utils.blockLayout(); // block layout

            new GlobalAsyncTask(this, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    // handleResult catches its own exceptions, so the unblock below still runs
                    // when the reply cannot be parsed.
                    handleResult(result); // handle the result

                    // unblock layout
                    utils.unblockLayout();
                }
                @Override
                public void onFailure(Exception e) {
                    // unblock layout
                    utils.unblockLayout();
                }
            }, "history/sub", "POST", postData.toString()).execute();
        }
        catch (Exception ignored) {}
    }

    private void handleResult(String result) {

        try {

            // initialize
            JSONObject feedback;
            List<HashMap<String, String>> data = new ArrayList<>();
            // benchColors and feedbackIds are filled in step with data, so position i in the
            // adapter reads entry i from each list.
            final ArrayList<Integer> benchColors = new ArrayList<>();
            final ArrayList<Integer> feedbackIds = new ArrayList<>();
            JSONArray feedbacks = new JSONArray(result);

            for (int i=0; i<feedbacks.length(); i++) {

                // get json object and hashmap
                feedback = feedbacks.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                item.put("name", feedback.optString("creator_name"));
                item.put("date", utils.getDate(feedback.optString("send_date")));

                // add feedback description
                String cluster = feedback.optString("cluster_name");
                String description;

                // The first non-empty field wins: question text, then evaluated person, then
                // department, then cluster alone; for example cluster "Sales" with evaluated
                // person "P" gives "Sales:\nP".
                if (!feedback.optString("question_content").equals("")) {
                    description = feedback.optString("question_content"); // open question
                }
                else if (!feedback.optString("evaluated_person_name").equals("")) {
                    description = cluster + ":\n" + feedback.optString("evaluated_person_name"); // 360
                }
                else if (!feedback.optString("department_name").equals("")) {
                    description = cluster + ":\n" + feedback.optString("department_name"); // Hay
                }
                else {
                    // When no field is present this may be an empty string, since optString yields
                    // "" for a missing key.
                    description = feedback.optString("cluster_name"); // other
                }

                item.put("desc", description);
                data.add(item);

                // define bench color
                Integer benchColor;

                // Expiry is checked first, so an expired item shows dark green even when its statu
                // is 5.
                if (feedback.optBoolean("expired")) { // expired
                    benchColor = R.color.dark_green;
                }
                else if (feedback.optInt("statu") == 1) { // saved
                    benchColor = R.color.red;
                }
                else if (feedback.optInt("statu") == 5 ) { // submitted
                    benchColor = R.color.light_black;
                }
                else { // not started
                    benchColor = R.color.orange;
                }

                // add benchcolor and ids to array
                benchColors.add(benchColor);
                feedbackIds.add(feedback.optInt("id"));
            }

            String[] from = {"name", "date", "desc"}; //string array
            int[] to = {R.id.name, R.id.date, R.id.desc}; // int array of views
            SimpleAdapter adapter = new SimpleAdapter(SubHistoryActivity.this, data, R.layout.sub_history_listview, from, to) {

                public int getViewTypeCount(){
                    // One view type per row, with getItemViewType returning the position, stops a
                    // row's view being reused for another row; an empty list still reports 1
                    // because an adapter needs at least one type.
                    return getCount()>0 ? getCount() : 1;
                }
                public View getView(int position, View convertView, ViewGroup parent){

                    // inflate the view
                    View row =  super.getView(position, convertView,parent);

                    // create custom shape to add color
                    Drawable benchBackground = getResources().getDrawable(R.drawable.triangle);
                    Integer benchColor = benchColors.get(position);

                    // set drawable on position
                    final ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(benchColor), PorterDuff.Mode.SRC_ATOP);
                    benchBackground.setColorFilter(filter);
                    TextView bench = row.findViewById(R.id.colorBench);
                    bench.setBackground(benchBackground);

                    LinearLayout layout = row.findViewById(R.id.container);
                    // The listener is set on each getView call, so a rebuilt row always opens the
                    // feedback at its current position.
                    layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {

                            Intent intent = new Intent(SubHistoryActivity.this, AttendeesActivity.class);
                            // The activity is started from the application context rather than
                            // this activity, and Android requires NEW_TASK for a start from a
                            // non-activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("id", feedbackIds.get(position));
                            // Passes false for the "editRulePassed" extra to the attendees screen
                            // for every row.
                            intent.putExtra("editRulePassed", false);
                            SubHistoryActivity.this.getApplicationContext().startActivity(intent);
                        }
                    });
                    return row;
                }

                public int getItemViewType(int position) {
                    // set different convertview for each layout
                    return position;
                }
            };

            listView.setAdapter(adapter);
        }
        catch (Exception ignored) {
            // do nothing
        }
    }
}
